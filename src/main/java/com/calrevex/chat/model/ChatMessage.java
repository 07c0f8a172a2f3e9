package com.calrevex.chat.model;

/**
 * One message of a chat: the sender's user name and the text.
 */
public final class ChatMessage {

    private final String sender;
    private final String text;

    public ChatMessage(String sender, String text) {
        this.sender = sender;
        this.text = text;
    }
}
