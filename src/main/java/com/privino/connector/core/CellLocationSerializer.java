package com.privino.connector.core;

import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.privino.connector.XmlWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@TargetApi(5)
class CellLocationSerializer extends CellReader {

    CellLocationSerializer(ConnectorCommandHandler host) {
        super(host);
    }

    @Override
    void writeCellLocation(CellLocation location, XmlWriter out) throws IOException {
		if (location != null) {
			if (location instanceof GsmCellLocation) {
				GsmCellLocation loc = (GsmCellLocation)location;
				out.startTag("GsmCellLocation");
				out.writeAttribute("cid", loc.getCid());
				out.writeAttribute("lac", loc.getLac());
				out.endTag();
			} else if (location instanceof CdmaCellLocation) {
				CdmaCellLocation loc = (CdmaCellLocation)location;
				out.startTag("CdmaCellLocation");
				out.writeAttribute("baseStationId", loc.getBaseStationId());
				out.writeAttribute("baseStationLatitude", loc.getBaseStationLatitude());
				out.writeAttribute("baseStationLongitude", loc.getBaseStationLongitude());
				out.writeAttribute("metworkId", loc.getNetworkId());
				out.writeAttribute("systemId", loc.getSystemId());
				out.endTag();
			}
		}
    }
    
    /**
     * Applies name/value pairs to the builder. A name starting with '*' takes a
     * Base64 encoded value, a name starting with '!' takes a back reference index.
     */
    void applyContentValues(SSE sse, ContentProviderOperation.Builder builder) {
    	if (sse.size() == 0) {
    		return;
    	}
    	ContentValues cv = new ContentValues();
        for(int i=0; i<(sse.size() - 1); i+=2) {
        	String name = sse.get(i).value;
        	String value = sse.get(i + 1).value;
        	if (name.length() > 0 && name.charAt(0) == '*') {
        		builder.withValue(name.substring(1), Base64Codec.decode(value));
        	} else if (name.length() > 0 && name.charAt(0) == '!') {
        		builder.withValueBackReference(name.substring(1), Integer.parseInt(value));
        	} else {
        		builder.withValue(name, value);
        	}
        }
    }

    @Override
    void writeUnsupported(SSE request, SSE reply) {
        long id = Long.parseLong(request.get(1).value);
        Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(host.getResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
        if (bitmap != null) {
            reply.addInt(0);
        } else {
            reply.addInt(2);
        }
    }

    @Override
    void writeNeighboringCells(List<NeighboringCellInfo> info, XmlWriter out) throws IOException {
		out.startTag("NeighboringCellInfos");
		for(NeighboringCellInfo i : info) {
			out.startTag("NeighboringCellInfo");
			out.writeAttribute("networkType", i.getNetworkType());
			out.writeAttribute("cid", i.getCid());
			out.writeAttribute("lac", i.getLac());
			out.writeAttribute("psc", i.getPsc());
			out.endTag();
		}
		out.endTag();
    }

    @Override
    void writeDisabled(SSE request, SSE reply)
    {
    	ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
    	String database = request.get(1).value;
    	for(SSE i : request.get(2)) {
    		String type = i.get(0).value;
    		if (type.equals("1")) {
        		operations.add(ContentProviderOperation.newDelete(Uri.parse(i.get(1).value)).build());
    		} else if (type.equals("2")) {
            	ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Uri.parse(i.get(1).value)); 
            	applyContentValues(i.get(2), builder);
        		operations.add(builder.build());
    		} else if (type.equals("3")) {
            	ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(Uri.parse(i.get(1).value)); 
            	applyContentValues(i.get(2), builder);
        		operations.add(builder.build());
    		}
    	}
    	try {
    		ContentProviderResult[] results = host.getResolver().applyBatch(database, operations);
    		reply.addInt(0);
    		for(ContentProviderResult i : results) {
    			if (i.uri != null) {
    				reply.addString(i.uri.toString());
    			} else {
    				reply.addInt(i.count.intValue());
    			}
    		}
    	} catch (RemoteException e) {
    		Log.e("ServerImpl", "applyBatch", e);
    		reply.addInt(5);
    		reply.addString(e.toString());
    	} catch (OperationApplicationException e) {
    		Log.e("ServerImpl", "applyBatch", e);
    		reply.addInt(5);
    		reply.addString(e.toString());
    	}
    }

}
