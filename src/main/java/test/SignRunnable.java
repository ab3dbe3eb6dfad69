/*
 * Signs one PDF for one person as a Runnable. The setters supply the file paths, the email and the
 * name. run() then loads the settings, fetches a certificate for the email from the configured
 * URL, unlocks its key with the configured PIN and stamps the image centred on the name's text.
 */
package test;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import yq.unitrust.signature.SystemParam;
import yq.unitrust.signature.impl.UnitrustSignImpl;

/**
 * 一个签署人: 在 srcPdf 中其姓名处盖章签名, 结果写入 outPdf
 */
public class SignRunnable implements Runnable {

	private String name;

	private String img;

	private String idcard;

	private String email;

	private String srcPdf;

	private String outPdf;

	@Override
	public void run() {
		try {
			SystemParam.init();
			UnitrustSignImpl sign = new UnitrustSignImpl();
			sign.setPin(SystemParam.pin);
			sign.setSd(SystemParam.sd);
			sign.getCAcert(SystemParam.url, email);
			sign.initCAcertKey(SystemParam.pin);
			// The output file is opened before stamping starts, and every exception is only
			// printed, so a caller learns of a failure only from what the output file holds; all
			// three streams close even when stamping throws.
			try (InputStream src = new FileInputStream(srcPdf); OutputStream out = new FileOutputStream(outPdf);
					InputStream stamp = new FileInputStream(img)) {
				sign.stampSignByKeyword(src, out, stamp, name);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public void setIdcard(String idcard) {
		this.idcard = idcard;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setSrcPdf(String srcPdf) {
		this.srcPdf = srcPdf;
	}

	public void setOutPdf(String outPdf) {
		this.outPdf = outPdf;
	}
}
