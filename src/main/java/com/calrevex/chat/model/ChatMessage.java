package com.calrevex.chat.model;

/**
 * One message of a chat. Chat only holds messages; nothing reads their parts yet.
 */
public final class ChatMessage {
}
