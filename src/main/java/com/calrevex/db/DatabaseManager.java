/*
 * Keeps a single process-wide ORMLite store for advertisements, VPN servers, chats and contacts.
 * init must run first to create the DatabaseHelper that every other method reads through
 * getInstance. Reads return an empty list or null instead of throwing. save replaces the stored
 * ads and chats wholesale, then links each chat's VPN servers to it by chat id. clear empties all
 * four tables. Database errors are printed and swallowed, so callers see missing data rather than
 * exceptions.
 */
package com.calrevex.db;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.calrevex.api.model.Advertisement;
import com.calrevex.api.model.Chat;
import com.calrevex.api.model.VpnServer;
import com.calrevex.chat.model.Contact;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class DatabaseManager {

    /**
     * Created eagerly, so getInstance never returns null, but its helper stays null until init is
     * called.
     */
    private static final DatabaseManager INSTANCE = new DatabaseManager();

    private DatabaseHelper helper;

    /**
     * Must be called before any read or save; calling it again replaces the helper.
     */
    public static void init(Context context) {
        INSTANCE.initHelper(context);
    }

    public static DatabaseManager getInstance() {
        return INSTANCE;
    }

    protected void initHelper(Context context) {
        helper = new DatabaseHelper(context);
    }

    /**
     * Each table is emptied in its own try block, so a failure on one table still lets the
     * remaining tables be cleared. With no helper, it does nothing.
     */
    public void clear() {
        if (helper != null) {
            try {
                Dao<Advertisement, Integer> dao = helper.getDao(Advertisement.class);
                if (dao.isTableExists()) {
                    dao.deleteBuilder().delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Dao<VpnServer, Integer> dao = helper.getDao(VpnServer.class);
                if (dao.isTableExists()) {
                    dao.deleteBuilder().delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Dao<Chat, Integer> dao = helper.getDao(Chat.class);
                if (dao.isTableExists()) {
                    dao.deleteBuilder().delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Dao<Contact, String> dao = helper.getDao(Contact.class);
                if (dao.isTableExists()) {
                    dao.deleteBuilder().delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any failure getting the DAO or querying yields an empty list, so callers cannot tell an
     * empty table from an error.
     */
    public List<VpnServer> getVpnServers() {
        Dao<VpnServer, Integer> dao = null;
        try {
            dao = helper.getDao(VpnServer.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (dao == null) {
            return new ArrayList<>();
        } else {
            try {
                return dao.queryForAll();
            } catch (SQLException e) {
                e.printStackTrace();
                return new ArrayList<>();
            }
        }
    }

    /**
     * Returns null both when no row has this id and when the DAO lookup or query fails.
     */
    public VpnServer getVpnServer(int vpnServerId) {
        Dao<VpnServer, Integer> dao = null;
        try {
            dao = helper.getDao(VpnServer.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            return dao == null ? null : dao.queryForId(vpnServerId);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<Advertisement> getAds() {
        Dao<Advertisement, Integer> dao = null;
        try {
            dao = helper.getDao(Advertisement.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (dao == null) {
            return new ArrayList<>();
        } else {
            try {
                return dao.queryForAll();
            } catch (SQLException e) {
                e.printStackTrace();
                return new ArrayList<>();
            }
        }
    }

    /**
     * Unlike the other readers, this one guards against a missing helper and returns an empty list
     * before init.
     */
    public List<Chat> getChats() {
        if (helper == null) {
            return new ArrayList<>();
        } else {
            Dao<Chat, Integer> dao = null;
            try {
                dao = helper.getDao(Chat.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            if (dao == null) {
                return new ArrayList<>();
            } else {
                try {
                    return dao.queryForAll();
                } catch (SQLException e) {
                    e.printStackTrace();
                    return new ArrayList<>();
                }
            }
        }
    }

    /**
     * A null list leaves that table untouched, while a non-null list, even an empty one, first
     * deletes every existing row. Ads are written before chats, so if the chat or server DAO
     * cannot be obtained the method returns after the ads are already replaced.
     */
    public void save(List<Chat> chats, List<Advertisement> ads) {
        if (helper != null) {
            if (ads != null) {
                try {
                    Dao<Advertisement, Integer> dao = helper.getDao(Advertisement.class);
                    if (dao.isTableExists()) {
                        dao.deleteBuilder().delete();
                    }
                    // callBatchTasks runs the BulkInsertBatchTask; if one create throws, the rest
                    // of that list is not inserted.
                    dao.callBatchTasks(new BulkInsertBatchTask<>(dao, ads));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (chats != null) {
                Dao<Chat, Integer> dao = null;
                Dao<VpnServer, Integer> daoServers = null;
                try {
                    dao = helper.getDao(Chat.class);
                    daoServers = helper.getDao(VpnServer.class);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (dao == null || daoServers == null) {
                    return;
                } else {
                    try {
                        if (dao.isTableExists()) {
                            dao.deleteBuilder().delete();
                        }
                        if (daoServers.isTableExists()) {
                            // All VPN servers are deleted, not only those of the given chats,
                            // because every server is re-inserted below from the chats' config
                            // lists.
                            daoServers.deleteBuilder().delete();
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    try {
                        dao.callBatchTasks(new BulkInsertBatchTask<>(dao, chats));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The ids are read after the chats were inserted and copied onto each server.
                    // For example, a chat with id 7 and two configs stores both servers with
                    // chatId 7. Each chat's servers go in as a separate batch, so one failing chat
                    // does not stop the others.
                    for (Chat chat : chats) {
                        List<VpnServer> configs = chat.getConfigList();
                        for (VpnServer vpnServer : configs) {
                            vpnServer.setChatId(chat.getId());
                        }
                        try {
                            daoServers.callBatchTasks(new BulkInsertBatchTask<>(daoServers, configs));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Inserts each element of the list through the DAO, in list order, when ORMLite calls it from
     * callBatchTasks. An exception from create stops the loop and propagates to the caller of
     * callBatchTasks.
     */
    static class BulkInsertBatchTask<T> implements Callable<Void> {

        private final Dao<T, Integer> dao;
        private final List<T> list;

        public BulkInsertBatchTask(Dao<T, Integer> dao, List<T> list) {
            this.dao = dao;
            this.list = list;
        }

        @Override
        public Void call() throws Exception {
            for (T obj : list) {
                dao.create(obj);
            }
            return null;
        }
    }
}
