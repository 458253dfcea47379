/*
 * Plain holder; an empty or null phone means no phone is bound.
 */
package com.game.sdk.reconstract.model;

/**
 * The logged-in account.
 */
public class User {
    public String uid;
    public String token;
    public String phone;
}
