/*
 * Times a signing run. main calls run() directly instead of start(), so each SignThread runs on
 * the main thread one after another, and the latch is counted down only after that run returns.
 * await therefore returns at once. run builds SignRunnable objects with fixed signer data and
 * invokes their run directly.
 */
package test;

import java.util.concurrent.CountDownLatch;

public class SignThread extends Thread{

	public static void main(String[] args) {
		long startTime = System.currentTimeMillis();
		int threadNumber = 1;
		CountDownLatch countDownLatch = new CountDownLatch(threadNumber);
		for (int i = 0; i < threadNumber; i++) {
			new SignThread().run();
			countDownLatch.countDown();
		}
		try {
			countDownLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.out.println("执行总时间:"
				+ (System.currentTimeMillis() - startTime));
	}
	
	@Override
	public void run() {
		for (int i = 0; i < 1; i++) {
			SignRunnable sr = new SignRunnable();
			sr.setName("demoUser");
			sr.setImg("/home/demo/cert_test/a.png");
			sr.setIdcard("211202198403450601");
			sr.setEmail("demoUser@mail.example");
			sr.setSrcPdf("/home/demo/cert_test/files/ddd_" + i +".pdf");
			// The loop index picks the source file (ddd_0 for the single pass). The millisecond
			// suffix keeps output names apart across runs.
			sr.setOutPdf("/home/demo/cert_test/files_signed/ddd_" + i +"_" + System.currentTimeMillis() + ".pdf");
			sr.run();
		}
	}

}
