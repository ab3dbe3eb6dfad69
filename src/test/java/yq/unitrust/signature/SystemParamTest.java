/*
 * Checks where SystemParam.init() reads its settings and how it treats them: a config.properties
 * in the working directory wins over the packaged one, and a single empty value clears all four
 * fields.
 */
package yq.unitrust.signature;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

import yq.unitrust.TestSupport.WorkingDirectory;

public class SystemParamTest {

	@Rule
	public WorkingDirectory dir = new WorkingDirectory();

	@Test
	public void initTakesTheWorkingDirectoryConfigOverThePackagedOne() throws Exception {
		// The rule's working directory holds no config yet, so this call reads the packaged one.
		SystemParam.init();
		assertEquals("http://localhost:8090", SystemParam.url);
		dir.write("config.properties", "tsa.URL=http://here\ntsa.PIN=p\ntsa.SD=s\ntsa.tmp_path=t\n");
		SystemParam.init();
		assertEquals(Arrays.asList("http://here", "p", "s", "t"),
				Arrays.asList(SystemParam.url, SystemParam.pin, SystemParam.sd, SystemParam.basePath));
	}

	@Test
	public void initLeavesEveryFieldNullWhenAValueIsEmpty() throws Exception {
		dir.write("config.properties", "tsa.URL=http://here\ntsa.PIN=\ntsa.SD=s\ntsa.tmp_path=t\n");
		SystemParam.init();
		assertEquals(Arrays.asList(null, null, null, null),
				Arrays.asList(SystemParam.url, SystemParam.pin, SystemParam.sd, SystemParam.basePath));
	}
}
