// Stand-in for the IM SDK: the in-process store that plays the IM server (accounts, conversations, tribes).
package com.alibaba.mobileim.conversation;

import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.YWIMKit;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.lib.presenter.conversation.TribeConversation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Accounts (password, the kit holding the session, the account's conversations) and tribes
 * (members with their receive flag). Everything is lost when the process ends.
 */
public final class IMStore {

    /** Receive flag of a tribe member who blocks the tribe's messages. */
    public static final int TRIBE_BLOCK = 0;
    /** Receive flag of a tribe member who receives them (a new member's flag). */
    public static final int TRIBE_RECEIVE = 2;

    private static final Map<String, Account> sAccounts = new HashMap<>();
    private static final Map<Long, Map<String, Integer>> sTribes = new HashMap<>();

    private static final class Account {
        String password;
        YWIMKit session;
        final Map<String, YWConversation> conversations = new LinkedHashMap<>();
    }

    private IMStore() {
    }

    private static Account account(String userId) {
        Account account = sAccounts.get(userId);
        if (account == null) {
            account = new Account();
            sAccounts.put(userId, account);
        }
        return account;
    }

    /** True when password is the account's; the account's first login sets it. */
    public static synchronized boolean checkPassword(String userId, String password) {
        Account account = account(userId);
        if (account.password == null) {
            account.password = password;
        }
        return account.password.equals(password);
    }

    /** Gives the account's session to kit; returns the other kit that held it, or null. */
    public static synchronized YWIMKit startSession(String userId, YWIMKit kit) {
        Account account = account(userId);
        YWIMKit previous = account.session;
        account.session = kit;
        return previous == kit ? null : previous;
    }

    public static synchronized void endSession(String userId, YWIMKit kit) {
        Account account = account(userId);
        if (account.session == kit) {
            account.session = null;
        }
    }

    public static synchronized boolean isLoggedIn(String userId) {
        return account(userId).session != null;
    }

    public static String p2pConversationId(String peer) {
        return AccountUtils.getLongUserID(peer, YWAPI.getAppKey());
    }

    public static String tribeConversationId(long tribeId) {
        return "tribe" + tribeId;
    }

    /** The owner's conversations, the latest message first. */
    public static synchronized List<YWConversation> getConversations(String owner) {
        List<YWConversation> list = new ArrayList<>(account(owner).conversations.values());
        Collections.sort(list, (a, b) -> Long.compare(b.getLatestTime(), a.getLatestTime()));
        return list;
    }

    public static synchronized YWConversation findConversation(String owner, String conversationId) {
        return account(owner).conversations.get(conversationId);
    }

    /** The owner's conversation with peer; a new one is kept once a message is sent in it. */
    public static synchronized YWConversation getP2PConversation(String owner, String peer) {
        YWConversation conversation = findConversation(owner, p2pConversationId(peer));
        return conversation != null ? conversation
                : new YWConversation(owner, p2pConversationId(peer), YWConversationType.P2P,
                        new YWP2PConversationBody(peer));
    }

    /** The owner's conversation in the tribe; the owner joins the tribe if not yet a member. */
    public static synchronized YWConversation getTribeConversation(String owner, long tribeId) {
        members(tribeId).putIfAbsent(owner, TRIBE_RECEIVE);
        Account account = account(owner);
        YWConversation conversation = account.conversations.get(tribeConversationId(tribeId));
        if (conversation == null) {
            conversation = new TribeConversation(owner, tribeId);
            account.conversations.put(conversation.getConversationId(), conversation);
        }
        return conversation;
    }

    public static synchronized void deleteConversation(String owner, YWConversation conversation) {
        account(owner).conversations.remove(conversation.getConversationId());
    }

    public static synchronized int getUnreadCount(String owner) {
        int count = 0;
        for (YWConversation conversation : account(owner).conversations.values()) {
            count += conversation.unreadCount;
        }
        return count;
    }

    public static synchronized void markRead(YWConversation conversation) {
        conversation.unreadCount = 0;
        conversation.atFlag = 0;
    }

    static synchronized void deleteAllMessages(YWConversation conversation) {
        conversation.messages.clear();
        markRead(conversation);
    }

    /**
     * Sends text from owner into conversation, which is kept if new: the peer, or each tribe
     * member who does not block the tribe, gets it as unread, and their logged-in kits are told.
     * False when owner is not logged in.
     */
    public static boolean send(String owner, YWConversation conversation, String text) {
        YWMessage message;
        List<YWConversation> delivered = new ArrayList<>();
        List<YWIMKit> kits = new ArrayList<>();
        synchronized (IMStore.class) {
            Account account = account(owner);
            if (account.session == null) {
                return false;
            }
            message = new YWMessage(owner, text, System.currentTimeMillis());
            YWConversation kept = account.conversations.putIfAbsent(conversation.getConversationId(), conversation);
            if (kept != null) {
                conversation = kept;
            }
            conversation.messages.add(message);
            YWConversationBody body = conversation.getConversationBody();
            if (body instanceof YWP2PConversationBody) {
                String peer = ((YWP2PConversationBody) body).getContact().getUserId();
                if (!peer.equals(owner)) {
                    Account peerAccount = account(peer);
                    YWConversation received = peerAccount.conversations.get(p2pConversationId(owner));
                    if (received == null) {
                        received = new YWConversation(peer, p2pConversationId(owner), YWConversationType.P2P,
                                new YWP2PConversationBody(owner));
                        peerAccount.conversations.put(received.getConversationId(), received);
                    }
                    delivered.add(received);
                }
            } else {
                long tribeId = ((YWTribeConversationBody) body).getTribe().getTribeId();
                for (Map.Entry<String, Integer> member : new ArrayList<>(members(tribeId).entrySet())) {
                    if (!member.getKey().equals(owner) && member.getValue() != TRIBE_BLOCK) {
                        YWConversation received = getTribeConversation(member.getKey(), tribeId);
                        if (text.contains("@" + member.getKey())) {
                            received.atFlag = 1;
                        }
                        delivered.add(received);
                    }
                }
            }
            for (YWConversation received : delivered) {
                received.messages.add(message);
                received.unreadCount++;
                kits.add(account(received.getOwner()).session);
            }
        }
        for (int i = 0; i < delivered.size(); i++) {
            if (kits.get(i) != null) {
                kits.get(i).onMessageReceived(delivered.get(i), message);
            }
        }
        return true;
    }

    private static Map<String, Integer> members(long tribeId) {
        Map<String, Integer> members = sTribes.get(tribeId);
        if (members == null) {
            members = new LinkedHashMap<>();
            sTribes.put(tribeId, members);
        }
        return members;
    }

    public static synchronized boolean isTribeMember(long tribeId, String userId) {
        return members(tribeId).containsKey(userId);
    }

    public static synchronized int getMsgRecType(long tribeId, String userId) {
        Integer flag = members(tribeId).get(userId);
        return flag == null ? TRIBE_RECEIVE : flag;
    }

    public static synchronized void setMsgRecType(long tribeId, String userId, int flag) {
        members(tribeId).put(userId, flag);
    }

    /** 1 while the member's tribe conversation holds an unread message that names "@member". */
    public static synchronized int getAtFlag(long tribeId, String userId) {
        YWConversation conversation = account(userId).conversations.get(tribeConversationId(tribeId));
        return conversation == null ? 0 : conversation.atFlag;
    }
}
