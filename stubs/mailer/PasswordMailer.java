/*
 * Stand-in for the maker's password mailer, which can't be had here. It answers
 * GET /email_password?email=ADDRESS as the exit dialog's "e-mail password" button expects:
 * for a usable address it writes the message it would mail there, with today's reset code,
 * into an outbox file and answers SUCCESS; otherwise it answers FAILURE.
 *
 * Start: java stubs/mailer/PasswordMailer.java PORT OUTBOX-FILE
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

public class PasswordMailer {

  public static void main(String[] args) throws IOException {
    start(Integer.parseInt(args[0]), args[1]);
  }

  public static HttpServer start(int port, final String outbox) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/email_password", exchange -> {
      String query = exchange.getRequestURI().getRawQuery();
      String email = "";
      if (query != null && query.startsWith("email=")) {
        email = URLDecoder.decode(query.substring("email=".length()), StandardCharsets.UTF_8).trim();
      }
      String answer = "FAILURE";
      if (email.matches("[^@\\s]{2,}@[^@\\s]+\\.[^@\\s]+")) {
        try (Writer out = new FileWriter(outbox, StandardCharsets.UTF_8, true)) {
          out.write("To: " + email + "\nSubject: KidsCare password reset\n\n"
              + "Your KidsCare reset code for today: " + resetCode(email, Calendar.getInstance()) + "\n\n");
          answer = "SUCCESS";
        }
      }
      byte[] body = answer.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    return server;
  }

  /** The code that the exit dialog accepts for this address on the given day. */
  static String resetCode(String email, Calendar day) {
    return "94" + email.charAt(2) + day.get(Calendar.YEAR) + "387" + email.substring(0, 2)
        + day.get(Calendar.MONTH);
  }
}
