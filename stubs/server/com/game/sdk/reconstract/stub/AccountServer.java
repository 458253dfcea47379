/*
 * Stand-in for the SDK's account server, on this machine: it sends no SMS but prints the message
 * that it would send, and keeps its codes and bound phones in memory. Start it by hand with
 * `java stubs/server/com/game/sdk/reconstract/stub/AccountServer.java` from the project's root; it
 * listens on the port of gm_server_url in src/main/res/values/strings.xml. Tests start it in-process.
 */
package com.game.sdk.reconstract.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountServer {

    /** The last code sent: for a phone, or for "uid:" and a user when it changes its bound phone */
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    /** The phone bound to each uid */
    public final Map<String, String> phones = new ConcurrentHashMap<>();

    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public AccountServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        String strings = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), StandardCharsets.UTF_8);
        Matcher url = Pattern.compile("name=\"gm_server_url\">http://[^:/]+:(\\d+)").matcher(strings);
        if (!url.find()) {
            throw new IllegalStateException("no gm_server_url with a port in strings.xml");
        }
        new AccountServer(Integer.parseInt(url.group(1)));
        System.out.println("account server stand-in on localhost:" + url.group(1));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            p.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        String phone = p.get("phone"), uid = p.get("uid"), code = p.get("code");
        String answer;
        switch (exchange.getRequestURI().getPath()) {
            case "/sendCode":
                String sent = String.format("%06d", random.nextInt(1000000));
                codes.put("changeBind".equals(p.get("type")) ? "uid:" + uid : phone, sent);
                System.out.println("SMS to " + phone + ": 【游戏】您的验证码是" + sent + "，5分钟内有效。");
                answer = answer(0, "验证码发送成功", sent.substring(0, 2));
                break;
            case "/bindPhone":
            case "/register":
            case "/resetPassword":
                if (!matches(codes.get(phone), code)) {
                    answer = answer(1, "验证码错误", "");
                    break;
                }
                if (exchange.getRequestURI().getPath().equals("/bindPhone")) {
                    phones.put(uid, phone);
                }
                answer = answer(0, "成功", "");
                break;
            case "/changeBind":
                answer = matches(codes.get("uid:" + uid), code) ? answer(0, "验证成功", "") : answer(1, "验证码错误", "");
                break;
            case "/changeBindFinal":
                if (!matches(codes.get("uid:" + uid), p.get("oldCode")) || !matches(codes.get(phone), code)) {
                    answer = answer(1, "验证码错误，修改绑定失败", "");
                    break;
                }
                phones.put(uid, phone);
                answer = answer(0, "修改成功", "");
                break;
            default:
                answer = answer(1, "未知请求", "");
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean matches(String expected, String given) {
        return expected != null && expected.equals(given);
    }

    private static String answer(int code, String msg, String firstNum) {
        return "{\"code\":" + code + ",\"msg\":\"" + msg + "\",\"firstNum\":\"" + firstNum + "\"}";
    }
}
