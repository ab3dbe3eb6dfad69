package yq.unitrust.signature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import yq.unitrust.signature.impl.SignPosition;
import yq.unitrust.signature.impl.UnitrustSignImpl;

/**
 * @Description 多人签署客户端: preSign 依次登记签署人, setPdf 后 execute 按登记顺序签署
 */
public class YiQianClient {

	private List<Signer> signers = new ArrayList<Signer>();

	private String pdf;

	/**
	 * Queues one signer: the image in a 200 x 200 box whose lower-left corner is (x, y) on the
	 * page, in a field named after the signer.
	 */
	public void preSign(String name, String email, String idcard, int page, int x, int y, String img, SignTypes type) {
		// The box is always 200 x 200: x 300, y 400 gives corners 300,400 to 500,600.
		SignPosition position = new SignPosition(x, y, x + 200, y + 200);
		position.setPage(page);
		position.setSignAreaName(name);
		signers.add(new Signer(email, img, position));
	}

	public void setPdf(String pdf) {
		this.pdf = pdf;
	}

	/**
	 * Signs the PDF once per queued signer, each with a certificate of its own, and returns the
	 * bytes signed by all.
	 */
	public byte[] execute() throws Exception {
		byte[] signed = Files.readAllBytes(Paths.get(pdf));
		// Each pass signs the bytes the previous pass produced, so the signatures are added in
		// preSign order and later ones cover earlier ones.
		for (Signer signer : signers) {
			UnitrustSignImpl sign = new UnitrustSignImpl();
			sign.setPin(SystemParam.pin);
			sign.setSd(SystemParam.sd);
			// Each signer fetches a certificate for its own email, null included, with the shared
			// pin and sd.
			sign.getCAcert(SystemParam.url, signer.email);
			sign.initCAcertKey(SystemParam.pin);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream img = new FileInputStream(signer.img)) {
				sign.stampSign(new ByteArrayInputStream(signed), out, img, signer.position);
			}
			// If a pass throws, nothing is returned and the earlier passes are lost with it.
			signed = out.toByteArray();
		}
		return signed;
	}

	private static class Signer {

		private String email;

		private String img;

		private SignPosition position;

		private Signer(String email, String img, SignPosition position) {
			this.email = email;
			this.img = img;
			this.position = position;
		}
	}
}
