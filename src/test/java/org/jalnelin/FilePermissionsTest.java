package org.jalnelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilePermissionsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String mode(Path p) throws Exception {
		return PosixFilePermissions.toString(Files.getPosixFilePermissions(p));
	}

	@Test
	public void fileAndFolderEndOwnerOnly() throws Exception {
		File file = tmp.newFile("settings.bin");
		File dir = tmp.newFolder("printer");
		Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rwxrwxrwx"));
		Files.setPosixFilePermissions(dir.toPath(), PosixFilePermissions.fromString("rwxrwxrwx"));

		FilePermissions.main(new String[] { file.getPath() });
		FilePermissions.main(new String[] { dir.getPath(), "", "", "EXEC", "FORCE" });

		assertEquals("rw-------", mode(file.toPath()));
		assertEquals("rwx------", mode(dir.toPath()));
	}

	@Test
	public void missingPathChangesNothing() throws Exception {
		File missing = new File(tmp.getRoot(), "missing");
		FilePermissions.main(new String[] { missing.getPath() });
		Object[] result = (Object[]) FilePermissions.mainDirect(new String[] { missing.getPath() });
		assertFalse(missing.exists());
		assertEquals(0, result[0]);
	}
}
