package com.syrorio;

import com.syrorio.nodelink.utils.CheapTimingPrintStream;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;

//launch external debugger console call
class DebugConsoleLauncher extends Thread {
    final CentralDebugging.CheckThread owner;
    private final File debugFile;

    DebugConsoleLauncher(final CentralDebugging.CheckThread ct, final File debugFile) {
        this.owner = ct;
        this.debugFile = debugFile;
    }

    public void run() {
        // Unless the check thread has already set launchDebugConsole and redirected the output,
        // wait two seconds first, for the redirect; an interrupt only prints its trace and the
        // launch still goes ahead.
        if (!owner.launchDebugConsole || CentralDebugging.dp == null) {
            try {
                Thread.sleep(2000);
            } catch (final InterruptedException iex) {
                iex.printStackTrace();
            }
        }
        try {
            // The debugger class is looked up by name, so it is needed only at runtime; the true
            // third argument is the only difference from the UI launcher.
            final Class clazz = Class.forName("com.syrorio.CentralDebugger");
            final Constructor cons = clazz.getConstructor(new Class[]{String.class, String.class, Boolean.TYPE});
            final Object cdebugger = cons.newInstance(new Object[]{debugFile.getAbsoluteFile().getCanonicalFile().getParentFile().getCanonicalPath(), owner.whoami, Boolean.TRUE});
            final PrintStream cdps = (PrintStream) Class.forName("com.syrorio.CentralDebugger").getDeclaredMethod("getPrintStream").invoke(cdebugger);
            // Any failure, including a missing class, is printed and the thread ends without
            // adding a stream.
            CentralDebugging.dp.addThroughStream(new CheapTimingPrintStream(cdps));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
