package com.alnorix.bestjoy.stub;

import java.io.File;
import java.nio.file.Files;

/**
 * Part of the stand-in server (see StubServer): the update host. It serves the update's notes
 * (bjnote.txt: the update level on the first line, then the notes) and the package (bjnote.apk)
 * from a folder, stubs/updates/ unless a test points it elsewhere, with each file's modification
 * time as its Last-Modified, which is what the app compares to decide there is an update.
 */
public class UpdateRoutes {

	public static final File DEFAULT_UPDATES_DIR = new File("stubs/updates");

	/** The folder the update files are served from. */
	public static volatile File updatesDir = DEFAULT_UPDATES_DIR;

	static void register(StubServer server) {
		server.route("/down4/bjnote.txt", req -> serve("bjnote.txt", "text/plain; charset=gb2312"));
		server.route("/down4/bjnote.apk", req -> serve("bjnote.apk", "application/vnd.android.package-archive"));
		server.state.onReset(() -> updatesDir = DEFAULT_UPDATES_DIR);
	}

	private static StubServer.Reply serve(String name, String type) throws Exception {
		File file = new File(updatesDir, name);
		if (!file.isFile()) {
			return StubServer.Reply.notFound();
		}
		StubServer.Reply reply = StubServer.Reply.bytes(Files.readAllBytes(file.toPath()), type);
		reply.lastModified = file.lastModified();
		return reply;
	}
}
