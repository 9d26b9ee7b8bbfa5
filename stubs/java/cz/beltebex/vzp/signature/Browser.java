package cz.beltebex.vzp.signature;

import java.io.EOFException;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the browser: starts the program through the Launcher with pipes for its standard
 * input and output, asks for the certificate, then has the digests of the files named on the
 * command line signed. Each answer is printed on a line of its own.
 */
public class Browser {

    public static void main(String[] args) throws Exception {
        Process program = start(Launcher.class);
        NativeMessagingAPI channel = new NativeMessagingAPI(program.getInputStream(), program.getOutputStream());
        channel.sendMessage(new JSONObject().put("cmd", "getPublicKey").toString());
        try {
            channel.readMessage();
        } catch (EOFException e) {
            System.out.println("The program ended without an answer.");
            return;
        }
        System.out.println(channel.jsonObject);
        if (channel.jsonObject.has("publicKey")) {
            JSONArray digests = new JSONArray();
            for (String file : args) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(Path.of(file)));
                digests.put(Base64.getEncoder().encodeToString(digest));
            }
            channel.sendMessage(new JSONObject().put("data", digests).toString());
            channel.readMessage();
            System.out.println(channel.jsonObject);
        }
    }

    /**
     * Starts mainClass in a new JVM on this one's class path and store, with stdin and stdout as
     * pipes.
     */
    static Process start(Class<?> mainClass, String... args) throws IOException {
        List<String> command = new ArrayList<String>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-D" + WindowsStoreProvider.STORE + "="
                        + System.getProperty(WindowsStoreProvider.STORE, WindowsStoreProvider.DEFAULT_STORE),
                mainClass.getName()));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).redirectError(Redirect.INHERIT).start();
    }
}
