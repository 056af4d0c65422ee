/*
 * Starts the ZendeNo executable and exchanges Java-serialized objects with it over a loopback
 * socket; it can also run a helper executable that prints the JVM arguments needed for profiling.
 * The first profiling request picks a free local port, launches ZendeNo with "-connect" and that
 * port, then on a background thread accepts ZendeNo's connection, performs the version and
 * capability handshake, sends the request and keeps reading messages from ZendeNo. Later requests
 * reuse the open socket, and a failed write drops the socket and retries once with a fresh launch.
 * Incoming navigation, cancel and ping messages go to the optional handlers, and the registered
 * cleanup handlers run at most once before being discarded. setZendenoExecutable must be called
 * before any launch or helper query, because it also locates the helper, and most failures are
 * reported through the error handler instead of being thrown.
 */
package com.zendeno.integrations.protocol;

import com.zendeno.integrations.a.PlatformChecks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Connector {
    /**
     * Sent as the first object of the handshake in initCommunication; ZendeNo answers whether it
     * accepts this version.
     */
    public  static int  PROTOCOL_VERSION           = 5;
    public  static final String CONNECT_PARAMETER           = "-connect";

    /**
     * This range is used for the port on which this class listens for ZendeNo's own connection.
     */
    private static final int    PORT_RANGE_START            = 31000;
    private static final int    PORT_RANGE_END              = 32999;
    /**
     * This range is used only by the public findUnusedPort, so those ports stay apart from the
     * ones this class listens on.
     */
    private static final int    PORT_RANGE_START_EXTERNAL   = 33000;
    private static final int    PORT_RANGE_END_EXTERNAL     = 34999;
    /**
     * Prefix of the helper's output line that carries the VM arguments; only the text after it is
     * returned.
     */
    private static final String VMARGS_MARKER               = "VMARGS: ";
    private static final String SHELL_EXECUTABLE            = "/bin/sh";
    private static final String ARGUMENTS_EXECUTABLE_NAME   = "arguments";
    private static final String HELPER_SUBDIR               = "helper";

    /**
     * Seeded from the clock, so the order in which candidate ports are tried varies between runs.
     */
    private static final Random portRandom = new Random(System.currentTimeMillis());

    /**
     * The helper's path is derived from this value in setZendenoExecutable, so the two fields
     * change together.
     */
    private String              zendenoExecutable;
    private String              argumentsExecutable;
    private ZendeNoErrorHandler errorHandler;
    /**
     * A null socket means no ZendeNo connection; writeRequest resets it to null after a failed
     * write, and that forces a new launch.
     */
    private Socket socket;
    private ObjectInputStream   socketIn;
    private ObjectOutputStream  socketOut;
    /**
     * Holds whichever process was started last, which may be ZendeNo or the arguments helper.
     */
    private Process             process;
    private NavigationHandler navigationHandler;
    private BytecodeNavigationHandler bytecodeNavigationHandler;
    private CancelHandler cancelHandler;
    /**
     * Run and then cleared by cleanup(), so each handler runs at most once per registration.
     */
    private List<CleanupHandler> cleanupHandlers = new ArrayList<CleanupHandler>();

    public static int findUnusedPort() {
        return findUnusedPort(true);
    }

    /**
     * Tries up to 100 random ports and returns the first one that can be bound, or -1 if every
     * attempt fails. The probe socket is always closed in finally, so the port is only known to
     * have been free at the moment of the check. Example: with the external range, a nextFloat of
     * 0.5 gives (int)(0.5*1999)+33000 = 34000; because nextFloat is below 1, the highest possible
     * port is 34998.
     */
    private static int findUnusedPort(boolean external) {
        int portRangeStart, portRangeEnd;
        if (external) {
            portRangeStart = PORT_RANGE_START_EXTERNAL;
            portRangeEnd = PORT_RANGE_END_EXTERNAL;
        }
        else {
            portRangeStart = PORT_RANGE_START;
            portRangeEnd = PORT_RANGE_END;
        }
        for (int i = 0; i < 100; ++i) {
            int port = (int)(portRandom.nextFloat()*(portRangeEnd-
            portRangeStart)) + portRangeStart;
            ServerSocket socket = null;
            try {
                if (PlatformChecks.isWindows() || PlatformChecks.isMacOs())
                {
                    socket = new ServerSocket();
                    SocketAddress sa = new InetSocketAddress(
                    "127.0.0.1", port);
                    socket.bind(sa);
                    socket.setReuseAddress(true);
                    return socket.getLocalPort();
                }
                else
                {
                    socket = new ServerSocket(port);
                    return port;
                }
            } catch (IOException e) {
                // try again
            }
            finally {
                if (socket != null) {
                    try {
                        socket.close();
                    }
                    catch (IOException e) {
                        // ignore
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Only the error handler is required, and its setter rejects null; the navigation, bytecode
     * navigation and cancel handlers may be null, which disables the matching features.
     */
    public Connector(ZendeNoErrorHandler errorHandler,
                     NavigationHandler navigationHandler,
                     BytecodeNavigationHandler bytecodeNavigationHandler,
                     CancelHandler cancelHandler) {
        setErrorHandler(errorHandler);
        setNavigationHandler(navigationHandler);
        setBytecodeNavigationHandler(bytecodeNavigationHandler);
        setCancelHandler(cancelHandler);
    }

    public Connector(ZendeNoErrorHandler errorHandler, NavigationHandler navigationHandler) {
        this(errorHandler, navigationHandler, null, null);
    }

    public Connector(ZendeNoErrorHandler errorHandler) {
        this(errorHandler, null, null, null);
    }

    public String getZendenoExecutable() {
        return zendenoExecutable;
    }

    /**
     * On macOS a directory argument, such as an application bundle, is replaced by the zendeno.sh
     * script inside it when one is found. The helper "arguments" (with ".exe" when the executable
     * ends in ".exe", in any case) is looked for in a "helper" subdirectory and otherwise beside
     * the executable. Example: "C:\zd\bin\zendeno.exe" gives "C:\zd\bin\helper\arguments.exe" if
     * that file exists, else "C:\zd\bin\arguments.exe". A null argument clears both paths.
     */
    public void setZendenoExecutable(String zendenoExecutable) {
        String extension = "";
        if (zendenoExecutable == null) {
            this.argumentsExecutable = null;
        }
        else {
            if (PlatformChecks.isMacOs())
            {
                File macosExecDir = new File(zendenoExecutable);
                if (macosExecDir.isDirectory())
                {
                    File script = new File(macosExecDir,
                    "Contents/Resources/app/bin/macos/zendeno.sh");
                    if (script.isFile())
                    {
                        zendenoExecutable = script.getAbsolutePath();
                    }
                    else
                    {
                        script = new File(
                        macosExecDir.getParentFile(), "macos/zendeno.sh");
                        if (script.isFile())
                        {
                            zendenoExecutable = script.getAbsolutePath();
                        }
                    }
                }
            }
            
            if (zendenoExecutable.trim().toLowerCase().endsWith(
            ".exe"))
            {
                extension = ".exe";
            }
            File zendenoParent =
            new File(zendenoExecutable).getParentFile();
            // The macOS script lies in a "macos" subdirectory, so the search for the helper starts
            // one level higher.
            if (PlatformChecks.isMacOs())
            {
                zendenoParent = zendenoParent.getParentFile();
            }
            File argumentsParent =
            new File(zendenoParent, HELPER_SUBDIR);
            File argumentsFile = new File(argumentsParent,
            ARGUMENTS_EXECUTABLE_NAME+extension);
            this.argumentsExecutable =
            argumentsFile.isFile() ?
            argumentsFile.getPath() :
            new File(zendenoParent,
                ARGUMENTS_EXECUTABLE_NAME+extension).getPath();
        }
        this.zendenoExecutable = zendenoExecutable;
    }

    public ZendeNoErrorHandler getErrorHandler() {
        return errorHandler;
    }

    public void setErrorHandler(ZendeNoErrorHandler errorHandler) {
        if (errorHandler == null) throw new IllegalArgumentException("errorHandler must not be null");
        this.errorHandler = errorHandler;
    }

    public NavigationHandler getNavigationHandler() {
        return navigationHandler;
    }

    public void setNavigationHandler(NavigationHandler navigationHandler) {
        this.navigationHandler = navigationHandler;
    }

    public BytecodeNavigationHandler getBytecodeNavigationHandler() {
        return bytecodeNavigationHandler;
    }
    
    public void setBytecodeNavigationHandler(
        BytecodeNavigationHandler bytecodeNavigationHandler) {
        this.bytecodeNavigationHandler = bytecodeNavigationHandler;
    }

    public CancelHandler getCancelHandler() {
        return cancelHandler;
    }

    public void setCancelHandler(CancelHandler cancelHandler) {
        this.cancelHandler = cancelHandler;
    }

    public void addCleanupHandler(CleanupHandler handler) {
        cleanupHandlers.add(handler);
    }

    public Process getProcess() {
        return process;
    }

    public void sendProfilingRequest(AbstractProfilingRequest request) {
        sendProfilingRequest(request, true);
    }

    /**
     * Probes the connection by writing a PingRequest; it returns true only when a socket exists
     * and the write does not throw.
     */
    public boolean isConnected(){
        if (this.socket != null)
        {
        	try {
        		this.socketOut.writeObject(new PingRequest());
        		return true;
        	} catch (IOException e) {
        		return false;
        	}
        }
        return false;
    }

    /**
     * On macOS no helper is run; the agent path is built directly from the executable's location.
     * Elsewhere the helper gets "local", the pid and two "false" flags.
     */
    public String queryProfilingParameters(String pid) {
        if (PlatformChecks.isMacOs())
        {
            return getProfilingParametersOnMac();
        }
        String [] args = new String [] {
            "local", pid, "false", "false"
        };
        return invokeArgumentsHelper(args);
    }
    
    /**
     * Points the agent at libzendeno.jnilib in the "macos" directory next to the script. Example:
     * "/opt/Z/bin/macos/zendeno.sh" gives
     * "-agentpath:/opt/Z/bin/macos/libzendeno.jnilib=${PARAM}", with ${PARAM} left as literal
     * text. The whole value is wrapped in double quotes when the path contains a space; the method
     * returns null if the executable check fails.
     */
    private String getProfilingParametersOnMac()
    {
        if (checkZendeNoExecutable())
        {
            File zendenoExecDir =
            new File(zendenoExecutable).getParentFile();
            if (zendenoExecDir != null)
            {
                if (!zendenoExecDir.getName().equals("macos"))
                {
                    zendenoExecDir = new File(zendenoExecDir, "macos");
                }
                String agentpath = "-agentpath:"+
                zendenoExecDir.getAbsolutePath()+
                "/libzendeno.jnilib=${PARAM}";
                if (agentpath.indexOf(' ') > -1)
                {
                    return '"'+agentpath+'"';
                }
                return agentpath;
            }
        }
        return null;
    }

    /**
     * The helper's arguments are positional: "remote", pid, host, port, the shared-memory flag,
     * the TLS flag and two fixed "false" values.
     */
    public String queryProfilingParameters(String pid, String hostname, String port, boolean sharedMemory, boolean tls) {
        final String param1 = getBooleanString(sharedMemory);
        final String param2 = getBooleanString(tls);
        final String param3 = getBooleanString (false);
        final String param4 = getBooleanString (false);
        String [] args = new String [] {
            "remote", pid, hostname, port, param1, param2, param3, param4
        };
        return invokeArgumentsHelper(args);
    }

    /**
     * Runs the helper, waits for it to exit and for both reader threads to finish, so that the
     * collected lines are complete before they are read. On exit code 0 it returns the text after
     * "VMARGS: " from the first matching stdout line, e.g. "VMARGS: -Xfoo" gives "-Xfoo".
     * Otherwise it shows stdout and stderr in one error message. It returns null on every failure
     * path.
     */
    private String invokeArgumentsHelper(String[] args) {
        if (!checkZendeNoExecutable()) {
            return null;
        }
        process = startProcess(argumentsExecutable, args, "ZendeNo VM parameters helper");
        if (process == null) {
            return null;
        }
        List<String> infos = new ArrayList<String>();
        ArrayList<String> errors = new ArrayList<String>();
        Thread errorRedirection = redirectOutput(errors, process.getErrorStream());
        Thread outputRedirection = redirectOutput(infos, process.getInputStream());
        try {
            process.waitFor();
            outputRedirection.join();
            errorRedirection.join();
        }
        catch (InterruptedException e) {
            // ignore
        }
        if (process.exitValue() != 0) {
            StringBuffer sb = new StringBuffer("An error occurred when trying to obtain information about the selected JVM:\n");
            appendLines(infos, sb);
            appendLines(errors, sb);
            showError(sb.toString(), null);
        }
        else {
            for (String s : infos) {
                if (s.startsWith(VMARGS_MARKER)) {
                    return s.substring(VMARGS_MARKER.length());
                }
            }
            showError("Error when reading output of ZendeNo VM parameters helper", new Exception());
        }
        return null;
    }

    /**
     * Adds a blank separator line before each non-empty group of lines; an empty list adds
     * nothing.
     */
    private void appendLines(List<String> lines, StringBuffer sb) {
        if (lines.isEmpty()) return;
        sb.append('\n');
        for (String line : lines) {
            sb.append(line);
            sb.append('\n');
        }
    }

    /**
     * Reads the stream line by line on its own started thread until end of stream. A null list
     * discards the lines, which still keeps the child process's output pipe drained. The caller
     * must join the returned thread before reading the list.
     */
    private Thread redirectOutput(final List<String> lines, final InputStream inputStream) {
        Thread thread = new Thread() {
            public void run() {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                try {
                    String line;
                    while ((line=reader.readLine()) != null) {
                        if (lines != null) {
                            lines.add(line);
                        }
                    }
                }
                catch (IOException e) {
                    // ignore
                }
            }
        };
        thread.start();
        return thread;
    }

    /**
     * When no socket exists, this returns right after launching ZendeNo, and the request is
     * delivered later on the communication thread. When tryAgain is false, a write failure is
     * reported instead of triggering another relaunch.
     */
    private void sendProfilingRequest(final AbstractProfilingRequest request, final boolean tryAgain) {
        if (this.socket == null) // need to create socket connection. start ZendeNo first.
        {
            int port = findUnusedPort(false);
            if (port == -1) {
                showError("Could not find an unused local port", new Exception());
                return;
            }
            if (!startZendeNo(port)) {
                return;
            }
            startCommunicationLoop(request, tryAgain, port);
        }
        else {
            writeRequest(request, tryAgain);
        }
    }

    /**
     * The connection is accepted, and the version is checked, before the request is written.
     * Reading ZendeNo's messages then blocks this thread until the connection ends.
     */
    private void startCommunicationLoop(final AbstractProfilingRequest request, final boolean tryAgain, final int port) {
        new Thread() {
            public void run() {
                if (!initCommunication(port)) return;
                boolean success = writeRequest(request, tryAgain);
                if (success) {
                    readZendeNoRequests();
                }
            }
        }.start();
    }

    private boolean checkZendeNoExecutable() {
        if (zendenoExecutable == null) {
            showError("ZendeNo executable is null", new NullPointerException());
            return false;
        }
        if (!new File(zendenoExecutable).exists()) {
            showError("ZendeNo executable not found.", new FileNotFoundException(zendenoExecutable));
            return false;
        }
        return true;
    }

    /**
     * Runs a ".exe" file directly and any other file through /bin/sh, with the executable's
     * directory as the working directory. Example: "/opt/z/bin/zendeno" with {"-connect","31500"}
     * gives {"/bin/sh","/opt/z/bin/zendeno","-connect","31500"}. The check for ".exe" here is
     * case-sensitive.
     */
    private Process startProcess(String executable, String[] args, String description) {
        String[] command;
        if (executable.endsWith(".exe"))
        {
            command = new String[1 + args.length];
            command[0] = executable;
            System.arraycopy(args, 0, command, 1, args.length);
        }
        else {
            if (!new File(SHELL_EXECUTABLE).exists()) {
                showError("Shell executable not found.", new FileNotFoundException(SHELL_EXECUTABLE));
                return null;
            }
            command = new String[2 + args.length];
            command[0] = SHELL_EXECUTABLE;
            command[1] = executable;
            System.arraycopy(args, 0, command, 2, args.length);
        }
        File zendenoDir = new File(executable).getParentFile();
        try {
            return Runtime.getRuntime().exec(command, null, zendenoDir);
        }
        catch (IOException e) {
            showError("Could not start " + description, e);
            return null;
        }
    }

    /**
     * ZendeNo is given the port on which this class will listen. Its stdout and stderr are drained
     * and discarded.
     */
    private boolean startZendeNo(int port) {
        if (!checkZendeNoExecutable()) {
            return false;
        }
        process = startProcess(zendenoExecutable, new String[]{CONNECT_PARAMETER, String.valueOf(port)}, "ZendeNo");
        if (process != null) {
            redirectOutput(null, process.getInputStream());
            redirectOutput(null, process.getErrorStream());
        }
        return process != null;
    }

    /**
     * This class is the server side: it listens on the loopback address, accepts exactly one
     * connection and then closes the listening socket.
     */
    private boolean connect(int port) {
        ServerSocket serverSocket;
        try {
            serverSocket = new ServerSocket(port, 50, InetAddress.getByName(null));
        }
        catch (IOException e) {
            showError("Could not create server socket on port "+port, e);
            return false;
        }
        try {
            this.socket = serverSocket.accept();
            // The output stream is created first because the ObjectInputStream constructor blocks
            // until it has read the peer's stream header. Creating the input stream first on both
            // sides would deadlock.
            socketOut = new ObjectOutputStream(this.socket.getOutputStream());
            socketIn = new ObjectInputStream(this.socket.getInputStream());
            return true;
        }
        catch (IOException e) {
            showError("Error accepting socket", e);
            return false;
        }
        finally {
            try {
                serverSocket.close();
            }
            catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * The handshake order must match ZendeNo's side: the version goes out as an Integer, then one
     * Boolean is read, then two Booleans are sent for source and bytecode navigation support. If
     * the version is rejected, the method returns false without showing an error.
     */
    private boolean initCommunication(int port) {
        boolean ok = connect(port);
        if (!ok) return false;
        try {
            socketOut.writeObject(PROTOCOL_VERSION);
            boolean version_ok = (Boolean)socketIn.readObject();
            if (!version_ok) return false;
            // Tell ZendeNo whether source and bytecode navigation requests can be handled.
            socketOut.writeObject(navigationHandler != null ? Boolean.TRUE : Boolean.FALSE);
            socketOut.writeObject(bytecodeNavigationHandler != null ?
            Boolean.TRUE : Boolean.FALSE);
            return true;
        }
        catch (Exception e) {
            showError("Could not connect to ZendeNo", e);
            return false;
        }
    }

    /**
     * On failure the broken socket is closed and set to null, so the retry goes through the path
     * that launches a new ZendeNo and connects again.
     */
    private boolean writeRequest(AbstractProfilingRequest request, boolean tryAgain) {
        try {
            socketOut.writeObject(request);
            return true;
        }
        catch (IOException e) {
            try {
                socket.close();
            }
            catch (IOException e1) {
                // ignore
            }
            socket = null;
            if (tryAgain) {
                sendProfilingRequest(request, false);
            }
            else {
                showError("Could not connect to ZendeNo", e);
            }
            return false;
        }
    }

    /**
     * Loops until reading fails; an IOException, including end of stream, is treated as ZendeNo
     * having exited. Objects of any other type are ignored. InvalidClassException must be caught
     * before IOException because it is a subclass of it.
     */
    private void readZendeNoRequests() {
        try {
            while (true) {
                Object object = socketIn.readObject();
                if (object instanceof NavigationRequest) {
                    NavigationRequest navRequest = (NavigationRequest) object;
                    boolean ok;
                    if (navRequest.isBytecode()) {
                        ok = navigateToBytecode(navRequest);
                    }
                    else {
                        ok = navigateTo(navRequest);
                    }
                    // A navigation that fails, or that has no handler, is answered with an error
                    // message for ZendeNo to display.
                    if (!ok)
                    {
                        socketOut.writeObject(new ShowErrorRequest(
                        "The IDE could not locate the selected class."));
                    }
                } else if (object instanceof CancelRequest) {
                    cancel((CancelRequest)object);
                } else if (object instanceof PingRequest) {
                	cleanup();
                }
            }
        }
        catch (InvalidClassException e) {
            showError("ZendeNo version does not match plugin version", e);
        }
        catch (ClassNotFoundException e) {
            showError("Could not deserialize request class", e);
        }
        catch (IOException e) {
            // ignore -- ZendeNo has terminated
        }
    }

    /**
     * An exception from one handler is reported and does not stop the others. The list is emptied
     * afterwards, so later pings or cancels run nothing until new handlers are added.
     */
    private void cleanup() {
        for (CleanupHandler cleanupHandler : cleanupHandlers) {
            try {
                cleanupHandler.cleanup();
            } catch (Exception e) {
                showError("Internal error", e);
            }
        }
        cleanupHandlers.clear();
    }

    /**
     * Exceptions thrown by the error handler are swallowed, so a failing handler cannot end the
     * reading loop. The exception argument may be null.
     */
    private void showError(String msg, Exception e) {
        try {
            errorHandler.showError(msg, e);
        } catch (Exception ee) {
            // ignore
        }
    }

    /**
     * Returns false when no handler is set or when the handler throws.
     */
    private boolean navigateTo(NavigationRequest navRequest) {
        if (navigationHandler != null) {
            try {
                return navigationHandler.navigateTo(navRequest);
            } catch (Exception e) {
                showError("Internal error", e);
            }
        }
        return false;
    }

    private boolean navigateToBytecode(NavigationRequest navRequest) {
        if (bytecodeNavigationHandler != null) {
            try {
                return bytecodeNavigationHandler.navigateToBytecode(navRequest);
            } catch (Exception e) {
                showError("Internal error", e);
            }
        }
        return false;
    }

    /**
     * Cleanup handlers run before the cancel callback, and only when a cancel handler is set.
     */
    private void cancel(CancelRequest request) {
        if (cancelHandler != null) {
            try {
                cleanup();
                cancelHandler.canceled(request.getProfilingRequestId());
            }
            catch (Exception e) {
                showError("Internal error", e);
            }
        }
    }

    private String getBooleanString(boolean value) {
        return value ? "true" : "false";
    }
}
