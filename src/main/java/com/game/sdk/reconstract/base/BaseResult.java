package com.game.sdk.reconstract.base;

/**
 * The account server's answer: code 0 is success, msg is shown to the user, firstNum is the
 * leading digits of a sent code, given as a hint.
 */
public class BaseResult {
    /**
     * 0 is success; request sets -1 for any network or parse failure.
     */
    public int code;
    public String msg;
    /**
     * Empty when the server sends none.
     */
    public String firstNum;
}
