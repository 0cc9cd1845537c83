package app.service;

import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.Fixtures;
import app.ipc.IPackageCall;
import app.ipc.IScriptService;
import app.ipc.IToolsService;

/** Starts the service in Robolectric and makes one call on each binder: see README. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        IToolsService tools = Fixtures.bind(IToolsService.DESCRIPTOR);
        System.out.println("IToolsService.reboot2(\"example\") = " + tools.reboot2("example"));

        IScriptService script = Fixtures.bind(IScriptService.DESCRIPTOR);
        String session = script.createSession(null, null);
        System.out.println("IScriptService.createSession() = " + session);
        script.writeToSession(session, "exit".getBytes());

        IPackageCall packageCall = Fixtures.bind(IPackageCall.DESCRIPTOR);
        File source = new File(Fixtures.context().getCacheDir(), "example.txt");
        Files.write(source.toPath(), "example".getBytes());
        Bundle request = new Bundle();
        request.putInt("type", 1);
        request.putString("dest", new File(Fixtures.context().getFilesDir(), "copy.txt").getPath());
        System.out.println("IPackageCall.call(type=1) = " + packageCall.call(Uri.fromFile(source), request));
    }
}
