package com.calrevex.api.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the sign-in answer's access list: the chat server address, the chat profile and the
 * VPN servers it grants. The id is generated on insert; the server list is not a column (the
 * servers are stored in their own table, linked by chat id) and is never null.
 */
@DatabaseTable(tableName = "chat")
public final class Chat {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String chatWsIp;

    @DatabaseField
    private String profile;

    private List<VpnServer> configList = new ArrayList<VpnServer>();

    public int getId() {
        return id;
    }

    public String getChatWsIp() {
        return chatWsIp;
    }

    public String getProfile() {
        return profile;
    }

    public List<VpnServer> getConfigList() {
        return configList;
    }
}
