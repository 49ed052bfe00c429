package com.torlaren.minhang.yuan.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torlaren.minhang.yuan.AppHost;
import com.torlaren.minhang.yuan.dao.ChatEntryDao;
import com.torlaren.minhang.yuan.dao.ChatExtraDao;
import com.torlaren.minhang.yuan.entity.ChatEntry;
import com.torlaren.minhang.yuan.entity.ChatExtra;
import com.torlaren.minhang.yuan.ui.activity.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The rules chats rest on: the inclusive "since" merge of chat history and the unread counts. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {

    static final String PARENT4 = "5f4000000000000000000105";

    static String send(String chatId, String text) throws Exception {
        ChatProtocol p = ChatProtocol.sendChatEntry(0, 1, chatId, text, null, null, 0, PARENT4);
        p.execute();
        Thread.sleep(2);
        return p.getChatId();
    }

    @Test
    public void sinceKeepsHistoryWhileItsBoundaryExistsAndDropsItWhenGone() throws Exception {
        AppHost host = new AppHost();
        host.signIn("13900000015", "teacher223");
        String chatId = send(null, "一");
        send(chatId, "二");
        send(chatId, "三");
        ChatProtocol.getChatEntryList(chatId, 30, null, null, true).execute();
        List<ChatEntry> local = ChatEntryDao.getAllChatEntrys(chatId);
        ChatEntry last = local.get(local.size() - 1);
        int n = local.size();

        // the newest stored entry comes back as the boundary: nothing is lost
        ChatProtocol.getChatEntryList(chatId, 30, last.createAt, null, false).execute();
        assertEquals(n, ChatEntryDao.getAllChatEntrys(chatId).size());

        // the boundary was deleted on the server: the stored entries up to it are dropped
        ChatProtocol.deleteChatEntry(chatId, last.id).execute();
        ChatProtocol.getChatEntryList(chatId, 30, last.createAt, null, false).execute();
        assertEquals(0, ChatEntryDao.getAllChatEntrys(chatId).size());
    }

    @Test
    public void unreadCountsReplaceTheStoredOnesAndReadingClearsThem() throws Exception {
        AppHost host = new AppHost();
        host.signIn("13900000010", "teacher123");
        ChatProtocol p = ChatProtocol.sendChatEntry(0, 1, null, "明天降温", null, null, 0, PARENT4);
        p.execute();
        String chatId = p.getChatId();
        ChatProtocol.sendChatEntry(0, 1, chatId, "记得添衣", null, null, 0, PARENT4).execute();

        Users.addAccount(host, "13800000105", "parent423");
        ChatExtra stale = new ChatExtra();
        stale.chatId = "gone-chat";
        stale.type = ChatExtra.TYPE_UNREAD;
        stale.unread = 5;
        ChatExtraDao.updateChatExtra(stale);
        new UnreadProtocol().execute();
        assertEquals(2, ChatExtraDao.getChatExtraByChatId(chatId, ChatExtra.TYPE_UNREAD).unread);
        assertNull(ChatExtraDao.getChatExtraByChatId("gone-chat", ChatExtra.TYPE_UNREAD));

        ChatProtocol.getChatEntryList(chatId, 30, null, null, true).execute();
        new UnreadProtocol().execute();
        assertEquals(0, ChatExtraDao.getChatExtraByChatId(chatId, ChatExtra.TYPE_UNREAD).unread);
    }
}
