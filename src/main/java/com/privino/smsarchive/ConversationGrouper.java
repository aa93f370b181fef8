package com.privino.smsarchive;

import com.privino.smsarchive.model.Conversation;
import com.privino.smsarchive.model.Message2;

import java.util.ArrayList;

/**
 * Groups messages into conversations by matching any of a message's contact addresses against each
 * conversation's address.
 */
public class ConversationGrouper 
{
	ArrayList<Conversation> conversations;
	
	// add a message to kan existing conversation based on the sender address of the message
	// return true if conversation was found, flase if not
	private Boolean addToExistingConversation(Message2 message)
	{

		for(Conversation conversation : conversations)
		{
			try
			{
				for(String address : message.getContact().getAddresses())
				{
					if(conversation.getAddress().equals(address))
					{
						conversation.addMessage(message);
						return true;
					}
				}
			}
			catch(Exception e){};
		}
		return false;
	}
	
	public ConversationGrouper()
	{
		conversations = new ArrayList<Conversation>();
	}
	
	// create conversation objects from a list of messages
	public ArrayList<Conversation> groupConversations(ArrayList<Message2> messages)
	{
		for(Message2 message : messages)
		{
			// New conversations are keyed by the first address; later messages join if any of
			// their addresses match it. Messages without addresses are dropped silently.
			if(!addToExistingConversation(message))
			{
				try
				{
					Conversation conversation = (new Conversation(message.getContact().getAddresses().get(0)));
					conversation.addMessage(message);
					conversations.add(conversation);
				}
				catch(Exception e){}
			}			
		}	
		// The list builds up across calls, so a new grouper is needed for each fresh grouping.
		return conversations;
	}
}
