package app.garrono;

import java.io.File;

/**
 * The listing of an open directory that query-directory requests go through one entry at a
 * time: the entries matching the pattern of the first request, and the next one to give.
 */
final class DirStats {
	File[] entries = new File[0];
	int next = 0;
}
