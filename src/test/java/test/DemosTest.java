/*
 * Runs the caller-facing entry points end to end against a local TsaServer and checks the signed
 * PDFs: YiQianClient with two queued signers, SignRunnable with a name keyword, and
 * SignThread.main ending. Each test first writes config.properties into the temporary working
 * directory, where SystemParam looks for it.
 */
package test;

import static org.junit.Assert.assertEquals;
import static yq.unitrust.TestSupport.assertCentredOn;
import static yq.unitrust.TestSupport.centre;
import static yq.unitrust.TestSupport.config;
import static yq.unitrust.TestSupport.corners;
import static yq.unitrust.TestSupport.pdf;
import static yq.unitrust.TestSupport.png;
import static yq.unitrust.TestSupport.verifiedSignatures;
import static yq.unitrust.TestSupport.widget;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

import standin.TsaServer;
import yq.unitrust.TestSupport.WorkingDirectory;
import yq.unitrust.factory.SignFactory;
import yq.unitrust.signature.SignTypes;
import yq.unitrust.signature.YiQianClient;

public class DemosTest {

	private static TsaServer server;

	@Rule
	public WorkingDirectory dir = new WorkingDirectory();

	@BeforeClass
	public static void start() throws Exception {
		// One server is shared by every test, and config(server) writes its actual port into the
		// settings.
		server = new TsaServer(0);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void yiQianClientSignsOnceForEachQueuedSigner() throws Exception {
		dir.write("config.properties", config(server));
		String img = dir.write("stamp.png", png()).getPath();
		YiQianClient client = SignFactory.getYiQianClient();
		client.preSign("first", "first@example.org", "1", 1, 1, 1, img, SignTypes.SIGN);
		// The second signer goes on page 2 with its lower-left corner at (300, 400), so its 200 x
		// 200 box must span 300..500 across and 400..600 up, as checked below.
		client.preSign("second", null, "2", 2, 300, 400, img, SignTypes.SIGN);
		client.setPdf(dir.write("in.pdf", pdf("one", "two")).getPath());
		byte[] signed = client.execute();
		// Each signer signs the previous signer's output, so both signatures must still verify, in
		// queue order.
		assertEquals(Arrays.asList("first", "second"), verifiedSignatures(signed));
		assertEquals(2, widget(signed, "second").page);
		assertEquals(Arrays.asList(300f, 400f, 500f, 600f), corners(widget(signed, "second").position));
	}

	@Test
	public void signRunnableSignsOnTheSignersName() throws Exception {
		dir.write("config.properties", config(server));
		File out = new File(dir.getRoot(), "out.pdf");
		SignRunnable runnable = new SignRunnable();
		runnable.setName("demoUser");
		runnable.setImg(dir.write("a.png", png()).getPath());
		runnable.setEmail("demoUser@mail.example");
		runnable.setSrcPdf(dir.write("in.pdf", pdf("contract\ndemoUser")).getPath());
		runnable.setOutPdf(out.getPath());
		// run() swallows exceptions, so a failed run shows up only as a missing or unreadable
		// out.pdf below.
		runnable.run();
		byte[] signed = Files.readAllBytes(out.toPath());
		List<String> names = verifiedSignatures(signed);
		assertEquals(1, names.size());
		assertCentredOn(centre("demoUser", 1), widget(signed, names.get(0)).position);
	}

	/** With an empty setting the run fails at once (printed), and main still ends. */
	@Test(timeout = 10000)
	public void signThreadMainEndsAfterItsRun() throws Exception {
		// An empty value leaves every SystemParam field null (see SystemParamTest), so the run has
		// no server to reach.
		dir.write("config.properties", "tsa.URL=\n");
		// The timeout turns a main that never returns into a failure instead of a hung build.
		SignThread.main(new String[0]);
	}
}
