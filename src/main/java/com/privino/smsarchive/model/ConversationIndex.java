/*
 * Holds all conversation groups and offers two views of them: a search across every group's
 * conversations and a flat row list for the adapter.
 */
package com.privino.smsarchive.model;

import com.privino.smsarchive.list.ListItem;

import java.util.ArrayList;

public class ConversationIndex {
    
    private ArrayList<ConversationGroup> groups;
    
    public ConversationIndex(ArrayList<ConversationGroup> groups) {
        this.groups = groups;
    }
    
    /**
     * Scans the groups in order and returns matches in that order, including conversations in
     * collapsed groups. An empty result means nothing matched.
     */
    private ArrayList<Conversation> matchConversations(String query) {
        ArrayList<Conversation> result = new ArrayList<Conversation>();
        for (ConversationGroup group : this.groups) {
            for (Conversation conversation : group.getConversations()) {
                if (conversation.matchesQuery(query)) {
                    result.add(conversation);
                }
            }
        }
        return result;
    }
    
    public ArrayList<ConversationGroup> getGroups() {
        return groups;
    }

    public ArrayList<Conversation> search(String query) {
        return matchConversations(query);
    }

    /**
     * Each group header comes first, followed by its conversations only if the group is expanded.
     * If group A is expanded and holds a1 and a2, and group B is collapsed, the result is [A, a1,
     * a2, B].
     */
    public ArrayList<ListItem> flatten() {
        ArrayList<ListItem> result = new ArrayList<ListItem>();
        for (ConversationGroup group : this.groups) {
            result.add(group);
            if (group.isExpanded()) {
                for (Conversation conversation : group.getConversations()) {
                    result.add(conversation);
                }
            }
        }
        return result;
    }
}
