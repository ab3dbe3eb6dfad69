/*
 * Runs one signing pass end to end: it gets a client from the factory, registers two preSign
 * requests that differ in ID string and stamp image, sets the source PDF, then calls execute and
 * writes the returned bytes to a file. Any exception is printed and main returns normally.
 */
package test;

import java.io.FileOutputStream;

import yq.unitrust.factory.SignFactory;
import yq.unitrust.signature.SignTypes;
import yq.unitrust.signature.YiQianClient;

public class Sign2 {

	public static void main(String[] args)  {
		
		try {
			YiQianClient yqc =  SignFactory.getYiQianClient();
			
			String img = "/home/demo/git/contractApiService/demo/resourse/img/stamp.png";
			yqc.preSign("启动命令1", null, "1311202198403450601", 1, 1, 1, img, SignTypes.SIGN);
			img = "/home/demo/git/contractApiService/demo/resourse/img/big.png";
			yqc.preSign("启动命令2", null, "2311202198403450601", 1, 1, 1, img, SignTypes.SIGN);
			yqc.setPdf("/home/demo/git/contractApiService/demo/resourse/files/Redis.pdf");
			
			byte[] os = yqc.execute();
			
			System.out.println("success");
			
			// Try-with-resources closes the stream even when write throws.
			try (FileOutputStream fos = new FileOutputStream("/home/demo/桌面/abc/abcdef4444.pdf")) {
				fos.write(os);
			}
			
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}

}
