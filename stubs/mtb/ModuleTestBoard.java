// Stand-in for the PDMDB module test board (MTB), the TCP device that PdmdbModuleTester talks to.
// Start: java stubs/mtb/ModuleTestBoard.java [port]   (port default 7999, as the mtb.socket preference)
// Each command line seq|NAME|args... is logged and answered with seq|ACK, then
// seq|NAME|args...|TEST_STATUS=OK. It measures nothing, so it adds no results of its own.

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class ModuleTestBoard {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7999;
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("ModuleTestBoard.main(): listening on port " + port);
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            }
        }
    }

    static void serve(Socket client) {
        System.out.println("ModuleTestBoard.serve(): connection from " + client.getRemoteSocketAddress());
        try (client;
             BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
             PrintWriter out = new PrintWriter(client.getOutputStream(), true)) {
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println("ModuleTestBoard.serve(): received " + line);
                out.println(line.split("\\|", 2)[0] + "|ACK");
                out.println(line + "|TEST_STATUS=OK");
            }
        } catch (IOException e) {
            System.out.println("ModuleTestBoard.serve(): " + e);
        }
        System.out.println("ModuleTestBoard.serve(): connection closed");
    }
}
