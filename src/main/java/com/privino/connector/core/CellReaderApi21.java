/*
 * For SDK 21 and up, turns writeOk into a dispatcher for storage-access operations on document
 * URIs. Argument 1 selects the operation, argument 2 is an optional target URI, and later
 * arguments carry MIME types or names. Each reply starts with a status int, followed by strings. A
 * command with no arguments falls back to the plain success reply.
 */
package com.privino.connector.core;

import android.annotation.TargetApi;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.FileNotFoundException;

@TargetApi(21)
class CellReaderApi21 extends CellReaderApi18 {
    CellReaderApi21(ConnectorCommandHandler srv)
	{
		super(srv);
	}

    void writeOk(SSE cmd, SSE reply)
    {
        // size() > 1 means at least one argument follows the command itself; a subcommand not
        // listed below leaves the reply with no status.
        if (cmd.size() > 1)
        {
            Uri uri = null;
            // Cases 0 and 1 ignore the URI, so it is parsed only when present.
            if (cmd.size() > 2) {
                uri = Uri.parse(cmd.get(2).value);
            }
            try {
                switch(Integer.parseInt(cmd.get(1).value)) {
                    case(0):
                        host.getSessionStore().clear();
                        reply.addInt(0);
                        break;
                    case(1): // Get list of persisted URIs
                        reply.addInt(0);
                        // Each persisted permission becomes one child of the reply, holding its
                        // URI, authority and tree document id. The parameter cmd is reused as that
                        // child, so the original command is unreachable after this point.
                        for(UriPermission i: host.getResolver().getPersistedUriPermissions()) {
                           Uri uri2 = i.getUri();
                           cmd = reply.newChild();
                           cmd.addString(uri2.toString());
                           cmd.addString(uri2.getAuthority());
                           cmd.addString(DocumentsContract.getTreeDocumentId(uri2));
                        }
                       break;
                    case(2): // Build children
                        Uri uri2 = DocumentsContract.buildChildDocumentsUriUsingTree(uri, cmd.get(3).value);
                        reply.addInt(0);
                        reply.addString(uri2.toString());
                        break;
                    case(3): // Build document
                        uri2 = DocumentsContract.buildDocumentUriUsingTree(uri, cmd.get(3).value);
                        reply.addInt(0);
                        reply.addString(uri2.toString());
                        break;
                    case(4): // Create document
                        // cmd.get(3) is the MIME type and cmd.get(4) the display name, in the
                        // order createDocument takes them. On success the reply holds the new URI
                        // and its document id.
                        uri2 = DocumentsContract
                            .createDocument(host.getResolver(), uri, cmd.get(3).value, cmd.get(4).value);
                        if (uri2 != null)
                        {
                            reply.addInt(0);
                            reply.addString(uri2.toString());
                            reply.addString(DocumentsContract.getDocumentId(uri2));
                        }
                        else reply.addInt(5);
                        break;
                    case(5): // Delete document
                        // Reply code 5 marks a create, delete or rename that the provider reported
                        // as failed.
                        reply.addInt(DocumentsContract.deleteDocument(host.getResolver(), uri) ? 0 : 5);
                        break;
                    case(6): // Rename document
                        uri2 = DocumentsContract.renameDocument(host.getResolver(), uri, cmd.get(3).value);
                        if (uri2 != null)
                        {
                            reply.addInt(0);
                            reply.addString(DocumentsContract.getDocumentId(uri2));
                        }
                        else reply.addInt(5);
                        break;
                }
            }
            catch(FileNotFoundException e)
            {
                // reset drops whatever the case had already added, so the reply holds only the int
                // 2.
                reply.reset();
                reply.addInt(2);
            }
        }
        else
        {
            super.writeOk(cmd, reply);
        }
    }


}
