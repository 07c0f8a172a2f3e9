/*
 * Groups contacts with the messages exchanged with them, and derives a default title from the
 * contacts when none was set.
 */
package com.calrevex.chat.model;

import java.util.ArrayList;

public final class Chat {

    private String title;
    private ArrayList<Contact> contacts;
    private ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();

    public Chat(ArrayList<Contact> contacts) {
        this.contacts = contacts;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Builds and caches "chat" followed by "-" and each username, e.g. contacts a and b give
     * "chat-a-b"; once cached, the title does not follow later changes to the contacts.
     */
    public String getTitle() {
        if (title == null) {
            StringBuilder builder = new StringBuilder();
            builder.append("chat");
            for (Contact contact : this.contacts) {
                builder.append('-').append(contact.getUsername());
            }

            title = builder.toString();
        }

        return title;
    }

    public void addMessage(ChatMessage message) {
        messages.add(message);
    }


    /**
     * Returns a copy, so callers can change the history only through addMessage.
     */
    public ArrayList<ChatMessage> getMessages() {
        return new ArrayList<ChatMessage>(messages);
    }
}
