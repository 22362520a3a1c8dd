// Stand-in for the host's message service factory, which can't be had here: it hands out one
// shared MessageService.
package com.mathworks.messageservice;

/**
 * Plain stand-in for the host's message service factory.
 */
public class MessageServiceFactory {

    private static final MessageService messageService = new MessageService() {
    };

    /**
     * @return The one MessageService shared by every caller.
     */
    public static MessageService getMessageService() {
        return messageService;
    }

    private MessageServiceFactory() {
    }
}
