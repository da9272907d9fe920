/*
 * Carries a small ICP-style UDP protocol, over a multicast or a unicast socket, between diskless
 * clients and a server that keeps their files in the cache directory. IcpHeader packs and parses
 * each datagram as a 20-byte header, a null-terminated ID and an optional payload. A client sends
 * INI and STAT_QUERY requests from the constructor and blocks until replies arrive; after that its
 * thread only drains the socket, and its log, publish, update and statUpdate calls push LOG,
 * ARCHIVE_PUBLISH, ARCHIVE_UPDATE and STAT_UPDATE messages. A server thread loops in
 * disklessServerCheck: it answers queries from .properties and .stat files, stores updates into
 * those files and appends LOG messages to per-client text logs, which Log and DisklessCltHandler
 * track. In both roles, close sends FIN and clears toContinue, and run then closes the socket
 * within one receive timeout.
 */
package MidaVia;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.osgi.framework.BundleException;

/************************************************************************
 * This class implements an ICP handler.
 ************************************************************************/
class ICPhandler extends Thread {
    /**
     * Size of the buffer allocated for every receive; it is also passed as the packet length, so a
     * longer datagram is cut to this many bytes.
     */
    static final int maxMsgSize=16384;

    /**
     * Opcode values carried in byte 0. The server dispatch acts on LOG, FIN, INI, STAT_QUERY,
     * ARCHIVE_UPDATE and STAT_UPDATE, ignores ARCHIVE_STATUS and STAT_STATUS in multicast mode,
     * and logs every other opcode as an error.
     */
    static final byte ICP_OP_INVALID =0;
    static final byte ICP_OP_QUERY =1;
    static final byte ICP_OP_HIT =2; 
    static final byte ICP_OP_MISS =3; 
    static final byte ICP_OP_ERR =4; 
    static final byte ICP_OP_INI =5; 
    static final byte ICP_OP_ARCHIVE_STATUS =6; 
    static final byte ICP_OP_STAT_QUERY =7; 
    static final byte ICP_OP_LOG =8; 
    static final byte ICP_OP_FIN =9; 
    static final byte ICP_OP_SECHO =10; 
    static final byte ICP_OP_DECHO =11; 
    static final byte ICP_OP_STAT_STATUS =12; 
    static final byte ICP_OP_ARCHIVE_UPDATE =13; 
    static final byte ICP_OP_STAT_UPDATE =14; 
    static final byte ICP_OP_ARCHIVE_PUBLISH =15; 
    static final byte ICP_OP_MISS_NOFETCH =21; 
    static final byte ICP_OP_DENIED =22; 
    static final byte ICP_OP_HIT_OBJ =23; 

    /**
     * Next request number for headers built without one. It is static, so every ICPhandler draws
     * from one sequence, and it is only read and incremented under the IcpHeader.class lock.
     * Replies reuse the requester's number instead, so the requester can match them.
     */
    static int nextreq =0;
    
    /************************************************************************
     * This class is the ICP header
     ************************************************************************/
    class IcpHeader {
        byte opcode; //1 byte
        byte version =2; //1 byte
        /**
         * Total message size: the 20 header bytes, the ID, its terminator and the payload.
         * getBytes sizes its array from this field and the receiver parses only this many bytes.
         */
        short length; //2 bytes
        int reqnum; //32 bits
        /**
         * Bytes 8-15 of the message. getBytes writes them only while lastModified is 0; a nonzero
         * lastModified overwrites the same eight bytes.
         */
        byte flags[] = new byte[] { 0, 0, 0, 0 }; //32 bits
        byte pad[] = new byte[] { 0, 0, 0, 0 }; //32 bits
        byte shostid[] = new byte[] {0, 0, 0, 0}; //32 bits
        /**
         * Shares bytes 8-15 with flags and pad. The parsing constructor always rebuilds it from
         * those bytes, so on a received request it reflects whatever flags and pad held.
         */
        long lastModified =0; //used for status replies, 64 bits
        /**
         * Stored without its terminator; getBytes appends the 0 byte.
         */
        byte ID[]; //null terminated string
        byte[] payload =null;

        /************************************************************************
         * This routine will initialize the ICP header for sending.
         @param hostid The address of the sender
         @param code The ICP code
         @param pl The payload
         @param ID The jar file ID
         @param seqnumber The original sequence number
         @param lastModified The time when the jar file was last modified
         ************************************************************************/
        IcpHeader(byte hostid[], byte code, byte[] pl, byte[] ID, int seqnumber, long lastModified) {
            opcode =code;
            // Example: ID "abc" with a 5-byte payload gives 5+3+1+20=29. The cast keeps only the
            // low 16 bits of the sum.
            if (pl !=null) length =(short) (pl.length +ID.length +1 +20);
            else length =(short) (ID.length +1 +20);
            payload =pl;
            shostid =hostid;
            this.ID =ID;
            this.lastModified =lastModified;
            // The reqnum is copied from the request being answered rather than taken from nextreq,
            // so the requester's reqnum check accepts the reply. A nonzero lastModified makes
            // getBytes send it in place of flags and pad.
            reqnum =seqnumber;
        }
        /************************************************************************
         * This routine will initialize the ICP header for sending.
         @param hostid The address of the sender
         @param code The ICP code
         @param pl The payload
         @param ID The jar file ID
         ************************************************************************/
        IcpHeader(byte hostid[], byte code, byte[] pl, byte[] ID) {
            opcode =code;
            if (pl !=null) length =(short) (pl.length +ID.length +1 +20);
            else length =(short) (ID.length +1 +20);
            payload =pl;
            shostid =hostid;
            this.ID =ID;
            // The lock is on the class object because nextreq is static; an instance lock would
            // not order increments made through different handlers.
            synchronized(IcpHeader.class) { reqnum =nextreq++; }
        }
        /************************************************************************
         * This routine will initialize the ICP header for receiving.
         @param msg The received ICP msg
         ************************************************************************/
        IcpHeader(byte[] msg) {
            int i;
            opcode =msg[0];
            version =msg[1];
            // Bytes 2-3 are read big-endian, and toInt stops each byte from sign-extending. For
            // example, 0x01 and 0x2C give 300.
            length =(short) ((toInt(msg[2])<<8) +toInt(msg[3]));
            // a length past the buffer is read as the buffer's
            if (length >msg.length) length =(short) msg.length;
            // The request number is read big-endian from bytes 4-7.
            reqnum =(toInt(msg[4])<<24) +(toInt(msg[5])<<16) +(toInt(msg[6])<<8) +toInt(msg[7]);
            System.arraycopy(msg,8,flags,0,4);
            System.arraycopy(msg,12,pad,0,4);
            // Each pass shifts in one more of bytes 8-15, so eight bytes ending in 01 F4 after six
            // zeros give 500. These are the same bytes just copied into flags and pad.
            for(i=0;i<8;i++) lastModified =(lastModified<<8)+toInt(msg[8+i]);
            System.arraycopy(msg,16,shostid,0,4);
            // Searches for the terminator among the length-20 bytes after the header. i ends as
            // the ID length, or as length-20 when no 0 is found.
            for(i=0;i<(length -20);i++) if (msg[20+i] ==0) break;
            ID =new byte[i];
            System.arraycopy(msg,20,ID,0,i);
            // no payload, also when the ID has no terminator or the length is below 21
            if (i >=(length -21)) return;
            // The payload is whatever follows the terminator up to length. Example: length 30 with
            // a 0 at byte 23 gives a 3-byte ID and 30-21-3=6 payload bytes starting at offset 24.
            payload =new byte[length -21 -i];
            System.arraycopy(msg,21+i,payload,0,length -21 -i);
        }
        /************************************************************************
         * This routine will return the length of the ICP packet.
         @return the length of the ICP packet
         ************************************************************************/
        int length() {
            return length;
        }
        /************************************************************************
         * This routine will return the bytes of the ICP packet.
         @return the bytes of the ICP packet
         ************************************************************************/
        byte[] getBytes() {
            // Any byte not written below stays 0, which is how flags and pad go out when they were
            // never set.
            byte[] newMsg = new byte[length]; 

            newMsg[0] =opcode;
            newMsg[1] =version;
            newMsg[2] =(byte) (length >>>8);
            newMsg[3] =(byte) (length &0xFF);
            newMsg[4] =(byte) (reqnum >>>24);
            newMsg[5] =(byte) ((reqnum >>>16) &0xFF);
            newMsg[6] =(byte) ((reqnum >>>8) &0xFF);
            newMsg[7] =(byte) (reqnum &0xFF);
            // When lastModified is zero, flags and pad are sent as stored. Otherwise lastModified
            // is written big-endian into the same bytes, and the parsing loop on the receiving
            // side reads it back.
            if (lastModified ==0) {
                System.arraycopy(flags,0,newMsg,8,4);
                System.arraycopy(pad,0,newMsg,12,4);
            }
            else {
                newMsg[8] =(byte) (lastModified >>>56);
                newMsg[9] =(byte) ((lastModified >>>48) &0xFF);
                newMsg[10] =(byte) ((lastModified >>>40) &0xFF);
                newMsg[11] =(byte) ((lastModified >>>32) &0xFF);
                newMsg[12] =(byte) ((lastModified >>>24) &0xFF);
                newMsg[13] =(byte) ((lastModified >>>16) &0xFF);
                newMsg[14] =(byte) ((lastModified >>>8) &0xFF);
                newMsg[15] =(byte) (lastModified &0xFF);
            }
            System.arraycopy(shostid,0,newMsg,16,4);
            System.arraycopy(ID,0,newMsg,20,ID.length);
            // The parser finds the end of the ID and the start of the payload only through this 0
            // byte.
            newMsg[20+ID.length] =0;
            if (payload !=null) 
                System.arraycopy(payload,0,newMsg,20+ID.length+1,payload.length);
        
            return newMsg;
        }
    } //end class IcpHeader

    /**
     * Used only in multicast mode; ds is used only in unicast mode. Every send and receive chooses
     * between the two by handler.bMulticast.
     */
    private MulticastSocket mcs =null;
    /**
     * In multicast mode this is the destination group. In unicast mode it is the local address the
     * DatagramSocket binds to, and also the FIN target in endLoop.
     */
    private InetAddress group =null;
    private DatagramSocket ds =null;
    /**
     * The local host's address bytes, placed in the shostid field of every outgoing header.
     */
    private byte[] myAddress =null;
    private JSPhandler handler;
    /**
     * Cleared by endLoop and read through toBeContinued, both under this object's monitor, so the
     * run loop sees the change.
     */
    private boolean toContinue=true;
    
    /************************************************************************
     * This method will determine if the thread is to continue.
     ************************************************************************/
    private synchronized boolean toBeContinued() {
        // Reads under the same monitor endLoop uses when it writes, so the thread does not keep a
        // stale true.
        return toContinue;
    }
    
    /************************************************************************
     * This method will convert a byte into an unsigned byte value.
     * @param b The byte to convert.
     * @return The int value of the converted byte.
     ************************************************************************/
    static final int toInt(byte b) {
        // Maps a signed byte to the range 0-255; for example, (byte)0xF0, which is -16, becomes
        // 240.
        int i=b;
        if (i<0) return 256+i;
        return i;
    }

    /************************************************************************
     * This method will display a buffer on the console device.
     * @param buf The buffer to display.
     * @param length The number of bytes to display.
     ************************************************************************/
    static void dump(byte[] buf,int length) {
        // Builds one string of hex words, four bytes per word, and prints it with the length to
        // the console.
        String msg="";
        int i=0;
        int cnt=0;
        for(;i<(length/4)*4;) {
           // cnt counts the words on the current line. The sixth word ends with a newline instead
           // of a space, so each line holds six words.
           if (cnt==5) {
             msg=msg+Integer.toHexString((toInt(buf[i])<<24)+(toInt(buf[i+1])<<16)+(toInt(buf[i+2])<<8)+toInt(buf[i+3]))+"\n";
             cnt=0;
           }
           else {
             msg=msg+Integer.toHexString((toInt(buf[i])<<24)+(toInt(buf[i+1])<<16)+(toInt(buf[i+2])<<8)+toInt(buf[i+3]))+" ";
             cnt++;
           }
           i+=4;
        }
        // Packs the 1-3 leftover bytes into one value. For length 10, two words are printed and
        // then bytes 8-9 together; when length is a multiple of 4 this prints "0". toHexString
        // drops leading zeros throughout.
        int lastWord=0;
        for(;i<length;i++) lastWord =(lastWord<<8)+toInt(buf[i]);
        msg=msg+Integer.toHexString(lastWord);
        System.out.println(msg+"length="+length);
    }

    /************************************************************************
     * This method will end the thread.
     ************************************************************************/
    private void endLoop() {
        // the FIN goes out before the thread is told to end, so the socket is still open
        try {
            // The FIN carries handler.ID and a fresh request number. A server closes the log kept
            // for that ID and ignores a FIN that carries its own ID.
            IcpHeader ih =new IcpHeader(myAddress,ICP_OP_FIN,null,
                handler.ID.getBytes("ISO-8859-1"));
            DatagramPacket hi;
            if (handler.bMulticast) {
                hi =new DatagramPacket(ih.getBytes(),ih.length(),group,handler.port);            
                mcs.send(hi);
            }
            else {
                // A unicast client first sends the FIN to each configured peer, pairing
                // remAddrs[i] with remPorts[i]. Every unicast handler then also sends one to group
                // on handler.port.
                if (handler.bDisklessClt) {
                    for(int i=0;i<remAddrs.length;i++) {
                        hi =new DatagramPacket(ih.getBytes(),ih.length(),remAddrs[i],handler.remPorts[i]);            
                        ds.send(hi);
                    }
                }
                hi =new DatagramPacket(ih.getBytes(),ih.length(),group,handler.port);
                ds.send(hi);
            }
        }
        catch(UnsupportedEncodingException uee) {
            System.out.println(this.toString()+".endLoop "+uee);        
        }
        catch(IOException ioe) {
            System.out.println(this.toString()+".endLoop "+ioe);        
        }
        // Set only after sending. run sees the flag within one 1-second receive timeout, and then
        // closes the socket itself.
        synchronized(this) { toContinue=false; }
    }
    
    /**
     * Resolved from handler.remAddrs in unicast mode and paired by index with handler.remPorts. It
     * stays null in multicast mode or when no peers are configured.
     */
    InetAddress remAddrs[] =null;
    
    /************************************************************************
     * This creates the ICP handler.
     ************************************************************************/
    ICPhandler(JSPhandler jh) throws BundleException {
        handler =jh;
    
        // Names the stage shown in the exception message. It reads "MulticastSocket" until
        // setSoTimeout on the multicast socket has returned.
        String step="MulticastSocket";
        try {
            if (handler.mcg !=null) group =InetAddress.getByName(handler.mcg);
            if (handler.bMulticast) {
                mcs =new MulticastSocket(handler.port);
                // The 1000 ms timeout makes each receive throw InterruptedIOException (as
                // SocketTimeoutException) when nothing arrives. Every loop here can therefore
                // check toContinue or its deadlines at least once a second.
                mcs.setSoTimeout(1000);
                step="setSoTimeout";
                mcs.joinGroup(group);
            }
            else {
                // A unicast socket binds handler.port, and also binds the group address when mcg
                // was given.
                if (group ==null) ds =new DatagramSocket(handler.port);
                else ds =new DatagramSocket(handler.port,group);
                ds.setSoTimeout(1000);
                if (handler.remAddrs !=null) {
                    remAddrs =new InetAddress[handler.remAddrs.length];
                    for(int i=0;i<handler.remAddrs.length;i++) 
                        remAddrs[i] =InetAddress.getByName(handler.remAddrs[i]);
                }
            }
            myAddress =InetAddress.getLocalHost().getAddress();
        }
        catch(Exception e) {
            // Closes whichever socket was opened before the failure, so the port is released, then
            // rethrows as a BundleException that keeps the cause.
            if (mcs !=null) mcs.close();
            if (ds !=null) ds.close();
            throw new BundleException(this.toString()+".ICPhandler("+handler.mcg+", "+
                handler.port+", "+myAddress+") "+step+" "+e,e);
        }
        if (handler.toTrace) {
            String szDiskless=(handler.bDisklessClt ? ") client" : ") server");
            String szMulticast=(handler.bMulticast ? " multicast" : " unicast");
            System.out.println(this.toString()+".ICPhandler("+handler.mcg+", "+
            handler.port+", "+toInt(myAddress[0])+"."+toInt(myAddress[1])+"."+toInt(myAddress[2])+
            "."+toInt(myAddress[3])+szDiskless+szMulticast);
        }
        // The client handshake runs before the thread starts, so while waiting for replies it is
        // the only reader of the socket.
        if (handler.bDisklessClt) {
            if (!handler.bMulticast && handler.toTrace) {
                String lines="";
                for(int i=0;i<remAddrs.length;i++) {
                    byte[] b =remAddrs[i].getAddress();
                    lines +="\n\taddr="+b[0]+"."+b[1]+"."+b[2]+"."+b[3]+" port="+handler.remPorts[i];                    
                }
                System.out.println(this.toString()+".ICPhandler multicast"+lines);
            }
            // On failure the sockets are closed and the exception is passed on. start is never
            // reached, so no thread is left running.
            try { disklessClientInit(); }
            catch(BundleException be) {
                if (mcs !=null) mcs.close();
                if (ds !=null) ds.close();
                throw be;
            }
        }
        else {
            // Only a server gets logs and dch. close relies on logs being null to skip the server
            // cleanup for a client.
            logs = new HashMap();
            dch = new DisklessCltHandler(handler);  
        }
        // The thread starts last, after the sockets are set up and, for a client, after the
        // handshake has finished.
        this.start();
    }

    /**
     * Maps a jar name to the Properties from its STAT_STATUS reply. Only disklessClientInit fills
     * it, and a jar whose reply had no payload gets no entry.
     */
    HashMap stats =new HashMap();

    /************************************************************************
     * This method will tell the server to transmit the archive and
     * statistics for this client.
     ************************************************************************/
    public void disklessClientInit() throws BundleException {
        //  send  ICP_OP_INI to update the cache and retrieve any remote location
        //    information for this server
        try {
            IcpHeader sendIh;
            DatagramPacket hi;
            IcpHeader receiveIh;
            int reqnum;

            // The server answers INI with ARCHIVE_STATUS, carrying the bytes of its ID.properties
            // file and that file's modification time.
            sendIh =new IcpHeader(myAddress,ICP_OP_INI,null,
                handler.ID.getBytes("ISO-8859-1"));
            // Saved so that only replies echoing this request number are accepted.
            reqnum =sendIh.reqnum;
            if (handler.bMulticast) {
                hi =new DatagramPacket(sendIh.getBytes(),sendIh.length(),group,handler.port);            
                mcs.send(hi);
            }
            else {
                for(int i=0;i<remAddrs.length;i++) {
                    hi =new DatagramPacket(sendIh.getBytes(),sendIh.length(),remAddrs[i],handler.remPorts[i]);
                    ds.send(hi);
                }
            }
            if (handler.toTrace) System.out.println(this.toString()+".disklessClientInit("+handler.ID+") sent ICP_OP_INI req="+reqnum);
            // The loop ends only at the top of a pass after decisionTime, and only once a reply
            // has been accepted. Example: with replies at 300 ms and 700 ms, the first pass after
            // 1000 ms (after a receive or its timeout) breaks. With no reply the loop never ends
            // and resends every 5 s.
            long cur =System.currentTimeMillis();
            long retryTime =cur +5000; //retransmissions at 5 second intervals
            long decisionTime =cur +1000; //decision making within 1 second intervals
            IcpHeader ihToBeat =null;
            while(true) {
                cur =System.currentTimeMillis();
                if (cur >decisionTime) {
                    if (ihToBeat !=null) break;
                }
                // Each resend resets both deadlines, giving replies to the new packet a fresh
                // one-second window.
                if (cur >retryTime) {
                    if (handler.bMulticast) {
                        hi =new DatagramPacket(sendIh.getBytes(),sendIh.length(),group,handler.port);            
                        mcs.send(hi);
                    }
                    else {
                        for(int i=0;i<remAddrs.length;i++) {
                            hi =new DatagramPacket(sendIh.getBytes(),sendIh.length(),remAddrs[i],handler.remPorts[i]);
                            ds.send(hi);
                        }    
                    }
                    retryTime =cur +5000; //retransmissions at 5 second intervals
                    decisionTime =cur +1000; //decision making within 1 second intervals
                }
                DatagramPacket recv =new DatagramPacket(new byte[maxMsgSize],maxMsgSize);
                try {
                    if (handler.bMulticast) mcs.receive(recv);
                    else ds.receive(recv);
                }
                catch(InterruptedIOException iioe) { 
                    System.out.println(this.toString()+".disklessClientInit("+handler.ID+") "+
                        "timeout expired for ICP_OP_INI");
                    // After a timeout, control returns to the top so the deadlines are checked
                    // again.
                    continue; 
                }
                receiveIh =new IcpHeader(recv.getData());
                String ID =new String(receiveIh.ID);
                if (handler.toTrace) System.out.println(this.toString()+".disklessClientInit("+handler.ID+") "+
                    "received "+receiveIh.opcode+"ID="+ID+" req="+receiveIh.reqnum+" from="+
                    toInt(receiveIh.shostid[0])+"."+
                    toInt(receiveIh.shostid[1])+"."+
                    toInt(receiveIh.shostid[2])+"."+
                    toInt(receiveIh.shostid[3])+" lastModified="+
                    receiveIh.lastModified);
                // Accepts only ARCHIVE_STATUS for this ID and this request number, which drops
                // this client's own looped-back INI and stale replies. Among the accepted replies
                // the largest lastModified wins, so a server with the newest file beats one that
                // replied 0 (no file); on a tie the first reply stays.
                if ((receiveIh.opcode ==ICP_OP_ARCHIVE_STATUS) &&
                    ID.equals(handler.ID) && (receiveIh.reqnum ==reqnum)) {
                    if ((ihToBeat ==null) || (receiveIh.lastModified >ihToBeat.lastModified))
                    ihToBeat =receiveIh;
                }
            }
            // ihToBeat is non-null here, because the loop breaks only after a reply has been
            // accepted.
            String nameVal ="";
            if (ihToBeat.payload !=null) {
                // The payload is handed to handler.disklessRemotePropInit. Its returned string is
                // used here only for tracing.
                nameVal =handler.disklessRemotePropInit(
                    new ByteArrayInputStream(ihToBeat.payload));
                if (handler.toTrace) System.out.println(this.toString()+".disklessClientInit("+handler.ID+") "+
                    "remoteLocProp"+nameVal);
            }
            // With no entries in remoteLocProp there are no jars to query for statistics.
            if (handler.remoteLocProp.isEmpty()) return;
            Enumeration e=handler.remoteLocProp.keys();
            while(e.hasMoreElements()) {
                String jarName =(String) e.nextElement();
                // The ID takes the form "handler.ID/jarName", the same form statUpdate sends, so
                // the server reads the .stat file that statUpdate caused it to write.
                String idJar =handler.ID+"/"+jarName;
                sendIh =new IcpHeader(myAddress,ICP_OP_STAT_QUERY,null,
                    idJar.getBytes("ISO-8859-1"));
                reqnum =sendIh.reqnum;
                if (handler.bMulticast) {
                    hi =new DatagramPacket(sendIh.getBytes(),sendIh.length(),group,handler.port);            
                    mcs.send(hi);
                }
                else {
                    for(int i=0;i<remAddrs.length;i++) {
                        hi =new DatagramPacket(sendIh.getBytes(),sendIh.length(),remAddrs[i],handler.remPorts[i]);
                        ds.send(hi);
                    }
                }
                if (handler.toTrace) System.out.println(this.toString()+
                    ".disklessClientInit("+idJar+") sent ICP_OP_STAT_QUERY req="+reqnum);
                cur =System.currentTimeMillis();
                retryTime =cur +5000; //retransmissions at 5 second intervals
                decisionTime =cur +1000; //decision making within 1 second intervals
                // Resets the winner so the previous jar's reply cannot end this jar's wait at
                // once.
                ihToBeat =null;
                while(true) {
                    cur =System.currentTimeMillis();
                    if (cur >decisionTime) {
                        if (ihToBeat !=null) break;
                    }
                    if (cur >retryTime) {
                        if (handler.bMulticast) {
                            hi =new DatagramPacket(sendIh.getBytes(),sendIh.length(),group,handler.port);            
                            mcs.send(hi);
                        }
                        else {
                            for(int i=0;i<remAddrs.length;i++) {
                                hi =new DatagramPacket(sendIh.getBytes(),sendIh.length(),remAddrs[i],handler.remPorts[i]);
                                ds.send(hi);
                            }    
                        }
                        retryTime =cur +5000; //retransmissions at 5 second intervals
                        decisionTime =cur +1000; //decision making within 1 second intervals
                    }
                    DatagramPacket recv =new DatagramPacket(new byte[maxMsgSize],maxMsgSize);
                    try {
                        if (handler.bMulticast) mcs.receive(recv);
                        else ds.receive(recv);
                    }
                    catch(InterruptedIOException iioe) { 
                        System.out.println(this.toString()+".disklessClientInit("+handler.ID+") "+
                            "timeout expired for ICP_OP_STAT_QUERY");
                        continue; 
                    }
                    receiveIh =new IcpHeader(recv.getData());
                    String ID =new String(receiveIh.ID);
                    if (handler.toTrace) System.out.println(this.toString()+".disklessClientInit("+handler.ID+") "+
                        "received 2 "+receiveIh.opcode+"ID="+ID+" req="+receiveIh.reqnum+" from="+
                        toInt(receiveIh.shostid[0])+"."+
                        toInt(receiveIh.shostid[1])+"."+
                        toInt(receiveIh.shostid[2])+"."+
                        toInt(receiveIh.shostid[3])+" lastModified="+
                        receiveIh.lastModified);
                    if ((receiveIh.opcode ==ICP_OP_STAT_STATUS) &&
                        ID.equals(idJar) && (receiveIh.reqnum ==reqnum)) {
                        if ((ihToBeat ==null) || (receiveIh.lastModified >ihToBeat.lastModified))
                        ihToBeat =receiveIh;
                    }
                }
                // No payload means the server had no readable .stat file, so nothing is recorded
                // for this jar.
                if (ihToBeat.payload ==null) continue;
                Properties p =new Properties();
                p.load(new ByteArrayInputStream(ihToBeat.payload));
                stats.put(jarName,p);
                if (handler.toTrace && !p.isEmpty()) {
                    nameVal ="";
                    Enumeration en=p.keys();
                    while(en.hasMoreElements()) {
                        String key =(String) en.nextElement();
                        nameVal +="\n\t"+key+"="+p.getProperty(key);                    
                    }
                    System.out.println(this.toString()+
                        ".disklessClientInit("+handler.ID+") stats"+nameVal);
                }                    
            }
        }
        catch(UnsupportedEncodingException uee) { 
            // Wrapped as a BundleException so the constructor's catch closes the sockets.
            throw new BundleException(this.toString()+".disklessClientInit("+
                handler.ID+")",uee); 
        }
        catch(IOException ioe) { 
            throw new BundleException(this.toString()+".disklessClientInit("+
                handler.ID+")",ioe); 
        }
    }

    /************************************************************************
     * This method is the thread.
     ************************************************************************/
    public void run() {
        // Each pass of either loop blocks at most one second in receive before the flag is checked
        // again.
        if (handler.bDisklessClt) {
            while(toBeContinued()) disklessClientCheck();
        }
        else {
            while(toBeContinued()) disklessServerCheck();
        }
        // Only this thread leaves the group and closes the socket; close only sends FIN and
        // signals the stop.
        try {
            if (handler.bMulticast) {
                mcs.leaveGroup(group);
                mcs.close();
            }
            else ds.close();
        }
        catch(Exception e) {
            // A client reports to the console; a server reports through handler.log.
            if (handler.bDisklessClt)
                System.out.println(this.toString()+".run "+e);
            else handler.log.errorPrint(this.toString()+".run "+e);
        }
    }

    /************************************************************************
     * This method is the diskless client thread.
     ************************************************************************/
    private void disklessClientCheck() {
        // The datagram is received and then discarded. Each call returns after one packet or one
        // timeout.
        DatagramPacket recv =new DatagramPacket(new byte[maxMsgSize],maxMsgSize);
        try {
            if (handler.bMulticast) mcs.receive(recv);
            else ds.receive(recv);
        }
        catch(InterruptedIOException iioe) { return; }
        catch(Exception e) {
            System.out.println(this.toString()+".disklessClientCheck() "+e);
        }
    }

    /************************************************************************
     * This class is a internal handler for the diskless client.
     ************************************************************************/       
    class DisklessCltHandler {
        /**
         * IDs of clients seen in LOG, INI and ARCHIVE_UPDATE messages, kept across restarts
         * through Java serialization in diskless.ser. If loading fails the set stays null, and
         * then getIDs returns null and addID does nothing.
         */
        private Set handlers=null;
        private JSPhandler handler;
        private File f =null;
        
        /************************************************************************
         * This method will create the internal handler.
         ************************************************************************/
        DisklessCltHandler(JSPhandler jh) {
            handler =jh;
            try {
                // An existing file is deserialized; when there is none, an empty set is used.
                f =handler.getFile(handler.cachePath+"/"+"diskless.ser");
                ObjectInputStream ois =null;
                if ((f !=null) && f.exists())
                    ois =new ObjectInputStream(new FileInputStream(f));
                if (ois ==null) handlers =new HashSet();
                else { handlers =(HashSet) ois.readObject(); ois.close(); }
            }
            catch(Exception e) {
                handler.log.errorPrint(this.toString()+".DisklessCltHandler "+e);
            }
        }
        
        /************************************************************************
         * This method will get the diskless client IDs.
         ************************************************************************/
        synchronized String[] getIDs() {
            // Returns a snapshot as an array and logs the IDs joined with no separator.
            if (handlers ==null) return null;
            Object[] items =handlers.toArray();
            String[] rc =new String[items.length];
            String msg =this.toString()+".getIDs found: ";
            for(int i=0;i<items.length;i++) { rc[i] =(String) items[i]; msg +=rc[i]; }
            handler.log.logprint(msg);            
            return rc;
        }
        
        /************************************************************************
         * This method will add a diskless client ID.
         ************************************************************************/
        synchronized void addID(String ID) {
            if (handlers ==null) return;
            // Returning early for a known ID also skips the log line, so each ID is logged once
            // per set.
            if (handlers.contains(ID)) return;
            handler.log.logprint(this.toString()+".addID("+ID+")");
            handlers.add(ID);
        }
        
        /************************************************************************
         * This method will close the internal handler.
         ************************************************************************/
        void close() {
            // Serializes the current set over the file. ICPhandler.close and finalize call this.
            if (f ==null) return;
            try {
                ObjectOutputStream oos =
                    new ObjectOutputStream(new FileOutputStream(f));
                oos.writeObject(handlers);                
                oos.close();
            }
            catch(Exception e) {
                handler.log.errorPrint(this.toString()+".close "+e);
            }
        }

        /************************************************************************
         * This method will finalize the internal handler.
         ************************************************************************/
        protected void finalize() { close(); }
    } //end class DisklessCltHandler
    
    DisklessCltHandler dch =null;
    
    /************************************************************************
     * This class is a log.
     ************************************************************************/
    class Log {
        /**
         * null when the file could not be opened, or after close; every method returns at once in
         * that state.
         */
        private PrintWriter log =null;
        private JSPhandler handler;
        File logFile =null;
        
        /************************************************************************
         * This method will create the log handler.
         ************************************************************************/
        Log(String ID,JSPhandler jh) {
            handler =jh;
            try {
                // The path is cachePath/ID.txt. FileWriter truncates the file, so a new Log for an
                // ID (for example after a FIN removed the old one) starts an empty file.
                logFile =handler.getFile(handler.cachePath+"/"+ID+".txt");
                if (logFile !=null)
                    log =new PrintWriter(new BufferedWriter(new FileWriter(logFile)));
            }
            catch(Exception e) {
                System.out.println(this.toString()+".Log "+e);
                log =null;
            }
        }
        
        /************************************************************************
         * This method will log a message.
         ************************************************************************/
        final void log(String msg) {
            if (log ==null) return;
            // Flushing each line keeps the file current even if the Log is never closed.
            log.println(msg);
            log.flush();
        }
        
        /************************************************************************
         * This method will clear the log.
         ************************************************************************/
        final synchronized void clear() {
            // Closes, deletes and reopens the file empty. If reopening fails, log stays null and
            // later messages are dropped.
            if (log ==null) return;
            log.close();
            try {        
                if (logFile !=null) {
                    if (logFile.exists()) logFile.delete();
                    log =new PrintWriter(new BufferedWriter(new FileWriter(logFile)));
                }
            }
            catch(Exception e) { log =null; }
        }
        
        /************************************************************************
         * This method will close the log.
         ************************************************************************/
        final void close() {
            if (log ==null) return;
            log.close();
            // Setting log to null makes later log calls return, and a second close returns at
            // once.
            log =null;
        }

        /************************************************************************
         * This method will finalize the handler.
         ************************************************************************/
        protected void finalize() { close(); }
    } //end class Log
    /**
     * Maps a client ID to its Log on a server; it stays null on a client. getLog and the FIN
     * removal change it under this ICPhandler's monitor.
     */
    private HashMap logs =null;
    
    /************************************************************************
     * This method will get the diskless client log.
     ************************************************************************/
    synchronized Log getLog(String ID) {
        // Creates one Log per ID on first use and reuses it afterwards. This holds the same
        // monitor as close.
        Log log =(Log) logs.get(ID);
        if (log !=null) return log;
        log =new Log(ID,handler);
        logs.put(ID,log);
        return log; 
    }

    /************************************************************************
     * This method will determine if a name has no parent directory segment.
     * @param name The name to check.
     * @return true if no segment of the name is "..".
     ************************************************************************/
    private static boolean hasNoParentSegment(String name) {
        // Splits on either slash or backslash. For example, "a/../b" gives false, while "a..b" and
        // "..x" give true. IDs pass this check before any file name is built from them.
        String[] parts =name.split("[/\\\\]");
        for(int i=0;i<parts.length;i++) if (parts[i].equals("..")) return false;
        return true;
    }

    /************************************************************************
     * This method is the diskless server thread.
     ************************************************************************/
    private void disklessServerCheck() {
        DatagramPacket recv =new DatagramPacket(new byte[maxMsgSize],maxMsgSize);
        try {
            if (handler.bMulticast) mcs.receive(recv);
            else ds.receive(recv);
        }
        catch(InterruptedIOException iioe) { return; }
        catch(IOException ioe) { 
            handler.log.errorPrint(this.toString()+".disklessServerCheck() "+ioe);
            return;
        }
        // The sender's address and port are kept for unicast replies.
        InetAddress remIa =recv.getAddress();
        int remPort =recv.getPort();
        byte[] netbuf =recv.getData();
        IcpHeader ih =new IcpHeader(netbuf);
        String recvName =new String(ih.ID);
        // The check runs for every opcode, before any branch builds a cache file name from the ID.
        if (!hasNoParentSegment(recvName)) {
            handler.log.errorPrint(this.toString()+".disklessServerCheck rejected "+
                ih.opcode+" ID="+recvName+" req="+ih.reqnum);
            return;
        }
        // Registers the client and appends the payload as one line to its log; a null payload logs
        // an empty line.
        if (ih.opcode ==ICP_OP_LOG) {
            String ID =new String(ih.ID);
            dch.addID(ID);
            Log clientLog =getLog(ID);
            clientLog.log(ih.payload ==null ? "" : new String(ih.payload));
        }
        else if (ih.opcode ==ICP_OP_FIN) {
            String ID =new String(ih.ID);
            // A FIN carrying the server's own ID, as its own endLoop sends, is ignored.
            if (!ID.equals(handler.ID)) {
                // Closes and forgets the client's log. The next LOG for that ID creates a new Log,
                // which truncates ID.txt.
                Log clientLog =(Log) logs.get(ID);
                handler.log.logprint(this.toString()+".disklessServerCheck received "+
                    "ICP_OP_FIN ID="+new String(ih.ID)+" req="+ih.reqnum+" from="+
                    toInt(ih.shostid[0])+"."+
                    toInt(ih.shostid[1])+"."+
                    toInt(ih.shostid[2])+"."+
                    toInt(ih.shostid[3]));
                if (clientLog !=null) clientLog.close();
                synchronized(this) { logs.remove(ID); }
            }
        }
        else if (ih.opcode ==ICP_OP_INI) {
            String ID =new String(ih.ID);
            dch.addID(ID);
            handler.log.logprint(this.toString()+".disklessServerCheck received "+
                "ICP_OP_INI ID="+new String(ih.ID)+" req="+ih.reqnum+" from="+
                toInt(ih.shostid[0])+"."+
                toInt(ih.shostid[1])+"."+
                toInt(ih.shostid[2])+"."+
                toInt(ih.shostid[3]));
            try {
                // The reply carries the file's bytes and its modification time. A missing or
                // unreadable file gives no payload and lastModified 0, so a client prefers a
                // server that has the file. The request number is echoed in both cases.
                File f =handler.getFile(handler.cachePath+"/"+ID+".properties");
                if ((f !=null) && f.exists()) {
                    try (BufferedInputStream bis =new BufferedInputStream(new FileInputStream(f))) {
                        ByteArrayOutputStream baos =new ByteArrayOutputStream();
                        int i;
                        while((i =bis.read()) !=-1) baos.write(i);
                        byte[] buf =baos.toByteArray();
                        ih =new IcpHeader(myAddress,ICP_OP_ARCHIVE_STATUS,buf,ih.ID,ih.reqnum,f.lastModified());
                    }
                    catch(IOException ioe) {
                        ih =new IcpHeader(myAddress,ICP_OP_ARCHIVE_STATUS,null,ih.ID,ih.reqnum,0);                    
                    }
                }
                else ih =new IcpHeader(myAddress,ICP_OP_ARCHIVE_STATUS,null,ih.ID,ih.reqnum,0);
                DatagramPacket hi;
                // In multicast mode replies go to the whole group; in unicast mode they go back to
                // the sender's address and port.
                if (handler.bMulticast) {
                    hi =new DatagramPacket(ih.getBytes(),ih.length(),group,handler.port);
                    mcs.send(hi);
                }
                else {
                    hi =new DatagramPacket(ih.getBytes(),ih.length(),remIa,remPort);
                    ds.send(hi);
                }
                handler.log.logprint(this.toString()+".disklessServerCheck "+
                    "sent ICP_OP_ARCHIVE_STATUS ID="+new String(ih.ID));
            }
            catch(Exception e) {
                handler.log.errorPrint(this.toString()+".disklessServerCheck "+e);
            }
        }
        else if (ih.opcode ==ICP_OP_STAT_QUERY) {
            String jarId =new String(ih.ID);
            handler.log.logprint(this.toString()+".disklessServerCheck received "+
                "ICP_OP_STAT_QUERY ID="+jarId+" req="+ih.reqnum+" from="+
                toInt(ih.shostid[0])+"."+
                toInt(ih.shostid[1])+"."+
                toInt(ih.shostid[2])+"."+
                toInt(ih.shostid[3]));
            try {
                // jarId takes the form "clientID/jarName", so the path string is
                // cachePath/clientID/jarName.stat.
                File f =handler.getFile(handler.cachePath+"/"+jarId+".stat");
                if ((f !=null) && f.exists()) {
                    try (BufferedInputStream bis =new BufferedInputStream(new FileInputStream(f))) {
                        ByteArrayOutputStream baos =new ByteArrayOutputStream();
                        int i;
                        while((i =bis.read()) !=-1) baos.write(i);
                        byte[] buf =baos.toByteArray();
                        ih =new IcpHeader(myAddress,ICP_OP_STAT_STATUS,buf,ih.ID,ih.reqnum,f.lastModified());
                    }
                    catch(IOException ioe) {
                        ih =new IcpHeader(myAddress,ICP_OP_STAT_STATUS,null,ih.ID,ih.reqnum,0);                    
                    }
                }
                else ih =new IcpHeader(myAddress,ICP_OP_STAT_STATUS,null,ih.ID,ih.reqnum,0);
                DatagramPacket hi;
                if (handler.bMulticast) {
                    hi =new DatagramPacket(ih.getBytes(),ih.length(),group,handler.port);
                    mcs.send(hi);
                }
                else {
                    hi =new DatagramPacket(ih.getBytes(),ih.length(),remIa,remPort);
                    ds.send(hi);
                }
                handler.log.logprint(this.toString()+".disklessServerCheck "+
                    "sent ICP_OP_STAT_STATUS ID="+new String(ih.ID));
            }
            catch(Exception e) {
                handler.log.errorPrint(this.toString()+".disklessServerCheck "+e);
            }
        }
        else if ((ih.opcode ==ICP_OP_ARCHIVE_UPDATE) && (ih.payload !=null)) {
            String ID =new String(ih.ID);
            dch.addID(ID);
            handler.log.logprint(this.toString()+".disklessServerCheck received "+
                "ICP_OP_ARCHIVE_UPDATE ID="+ID+" req="+ih.reqnum+" from="+
                toInt(ih.shostid[0])+"."+
                toInt(ih.shostid[1])+"."+
                toInt(ih.shostid[2])+"."+
                toInt(ih.shostid[3]));
            try {
                Properties clientRemoteLocProp =new Properties();
                // The payload is parsed as properties and stored again, so the file holds what
                // Properties.store writes for the parsed entries.
                clientRemoteLocProp.load(new DataInputStream(new ByteArrayInputStream(ih.payload)));
                File f =handler.getFile(handler.cachePath+"/"+ID+".properties");
                // Overwrites any earlier file. This is the file returned for this client's next
                // INI.
                try (BufferedOutputStream clientBos =new BufferedOutputStream(new FileOutputStream(f))) {
                    clientRemoteLocProp.store(clientBos,null);
                }
            }
            catch(Exception e) {
                handler.log.errorPrint(this.toString()+".disklessServerCheck "+e);
            }
        }
        else if ((ih.opcode ==ICP_OP_STAT_UPDATE) && (ih.payload !=null)) {
            String jarId =new String(ih.ID);
            try {
                Properties clientStatProp =new Properties();
                clientStatProp.load(new DataInputStream(new ByteArrayInputStream(ih.payload)));
                // Replaces the .stat file that a STAT_QUERY for the same "clientID/jarName" reads.
                File f =handler.getFile(handler.cachePath+"/"+jarId+".stat");
                try (BufferedOutputStream clientBos =new BufferedOutputStream(new FileOutputStream(f))) {
                    clientStatProp.store(clientBos,null);
                }
            }
            catch(Exception e) {
                handler.log.errorPrint(this.toString()+".disklessServerCheck "+e);
            }
        }
        else if (handler.bMulticast &&
            ((ih.opcode ==ICP_OP_ARCHIVE_STATUS) ||
             (ih.opcode ==ICP_OP_STAT_STATUS))) {
            // nothing to do
        }
        else handler.log.errorPrint(this.toString()+".disklessServerCheck received "+
            ih.opcode+" ID="+new String(ih.ID)+" req="+ih.reqnum+" from="+
            toInt(ih.shostid[0])+"."+
            toInt(ih.shostid[1])+"."+
            toInt(ih.shostid[2])+"."+
            toInt(ih.shostid[3]));
    }

    /************************************************************************
     * This class introduces the LogPrivilegedAction class.
     ************************************************************************/
    class LogPrivilegedAction implements PrivilegedAction {
        /**
         * icp supplies the socket, the address and handler; group and remAddrs come from the
         * enclosing instance, which is the same object when log creates the action.
         */
        ICPhandler icp;
        String msg;        
        /************************************************************************
         * This creates the handler.
         ************************************************************************/
        LogPrivilegedAction(ICPhandler ih,String msg) { icp =ih; this.msg =msg; }
        /************************************************************************
         * This method will execute the action.
         ************************************************************************/
        public Object run() {
            // The message becomes the payload of a LOG with handler.ID as its ID, and a server
            // appends it to ID.txt. Send errors are printed, not thrown, and run always returns
            // null.
            try {
                IcpHeader ih;
                ih =new IcpHeader(icp.myAddress,ICP_OP_LOG,
                    msg.getBytes("ISO-8859-1"),icp.handler.ID.getBytes("ISO-8859-1"));
                DatagramPacket hi;
                if (icp.handler.bMulticast) {
                    hi =new DatagramPacket(ih.getBytes(),ih.length(),group,icp.handler.port);            
                    icp.mcs.send(hi);
                }
                else {
                    for(int i=0;i<remAddrs.length;i++) {
                        hi =new DatagramPacket(ih.getBytes(),ih.length(),remAddrs[i],icp.handler.remPorts[i]);
                        icp.ds.send(hi);
                    }
                }
            }
            catch(UnsupportedEncodingException uee) {
                System.out.println(this.toString()+".log "+uee);        
            }
            catch(IOException ioe) {
                System.out.println(this.toString()+".log "+ioe);        
            }
            return null;
        } //end run
    } //end class LogPrivilegedAction
    
    /************************************************************************
     * This method will log a message at the diskless server.
     ************************************************************************/
    void log(String msg) {
        // Runs the send inside doPrivileged, so permission checks for the socket stop at this
        // code's protection domain instead of the caller's.
        AccessController.doPrivileged(new LogPrivilegedAction(this,msg)); 
    }

    /************************************************************************
     * This method will publish to the cache peers our URL and servlet
     * context name.
     ************************************************************************/
    synchronized void publish() {
        // Nothing is sent while classEntries is empty.
        if (handler.classEntries.isEmpty()) return;
        try {
            Set archiveSet =handler.classEntries.keySet();
            Iterator it =archiveSet.iterator();
            byte[] myurl =handler.myurl.getBytes("ISO-8859-1");
            byte[] context =handler.contextPath.getBytes("ISO-8859-1");
            // Payload layout: myurl, 0, contextPath, 0, then each classEntries key followed by 0.
            // Example: myurl "ab", context "/c" and one key "x.jar" give 2+2+2+(5+1)=12 bytes.
            int bufsz=myurl.length+context.length+2;
            int idx;
            byte[][] ba =new byte[archiveSet.size()][];
            String published;
            for(idx=0;it.hasNext();idx++) {
                published =(String) it.next();
                ba[idx] =published.getBytes("ISO-8859-1");
                bufsz +=ba[idx].length+1;
            }
            byte[] buf =new byte[bufsz];
            System.arraycopy(myurl,0,buf,0,myurl.length);
            buf[myurl.length] =0;
            int pos=myurl.length+1;
            System.arraycopy(context,0,buf,pos,context.length);
            pos +=context.length;
            buf[pos++] =0;
            // idx holds the number of keys copied in the first loop.
            for(int i=0;i<idx;i++) {
                System.arraycopy(ba[i],0,buf,pos,ba[i].length);
                pos +=ba[i].length;
                buf[pos++] =0;                                
            }
            IcpHeader ih =new IcpHeader(myAddress,ICP_OP_ARCHIVE_PUBLISH,buf,
                handler.ID.getBytes("ISO-8859-1"));
            // Every published message is also printed in hex to the console.
            dump(ih.getBytes(),ih.length());
            DatagramPacket hi;
            if (handler.bMulticast) {
                hi =new DatagramPacket(ih.getBytes(),ih.length(),group,handler.port);            
                mcs.send(hi);
            }
            else {
                for(int i=0;i<remAddrs.length;i++) {
                    hi =new DatagramPacket(ih.getBytes(),ih.length(),remAddrs[i],handler.remPorts[i]);
                    ds.send(hi);
                }
            }
        }
        catch(UnsupportedEncodingException uee) {
            System.out.println(this.toString()+".publish "+uee);        
        }
        catch(IOException ioe) {
            System.out.println(this.toString()+".publish "+ioe);        
        }
    }

    /************************************************************************
     * This method will inform the cache peers of our archive.
     ************************************************************************/
    synchronized void update() {
        // Sends remoteLocProp as properties text in an ARCHIVE_UPDATE under handler.ID. The server
        // writes it to ID.properties and returns it for this client's next INI.
        try {
            ByteArrayOutputStream baos =new ByteArrayOutputStream();
            handler.remoteLocProp.store(baos,null);
            byte[] buf =baos.toByteArray();
            IcpHeader ih =new IcpHeader(myAddress,ICP_OP_ARCHIVE_UPDATE,buf,
                handler.ID.getBytes("ISO-8859-1"));
            DatagramPacket hi;
            if (handler.bMulticast) {
                hi =new DatagramPacket(ih.getBytes(),ih.length(),group,handler.port);            
                mcs.send(hi);
            }
            else {
                for(int i=0;i<remAddrs.length;i++) {
                    hi =new DatagramPacket(ih.getBytes(),ih.length(),remAddrs[i],handler.remPorts[i]);
                    ds.send(hi);
                }
            }
        }
        catch(UnsupportedEncodingException uee) {
            System.out.println(this.toString()+".update "+uee);        
        }
        catch(IOException ioe) {
            System.out.println(this.toString()+".update "+ioe);        
        }
    }
    
    /************************************************************************
     * This method will inform the cache peers of our archive statistics.
     ************************************************************************/
    void statUpdate(String jarName,Properties prop) {
        // Sends the jar's properties as a STAT_UPDATE under "handler.ID/jarName". The server
        // stores them in the .stat file that the next disklessClientInit queries for this jar.
        // Unlike publish and update, this method is not synchronized.
        try {
            ByteArrayOutputStream baos =new ByteArrayOutputStream();
            prop.store(baos,null);
            byte[] buf =baos.toByteArray();
            String jarId =handler.ID+"/"+jarName;
            IcpHeader ih =new IcpHeader(myAddress,ICP_OP_STAT_UPDATE,buf,
                jarId.getBytes("ISO-8859-1"));
            DatagramPacket hi;
            if (handler.bMulticast) {
                hi =new DatagramPacket(ih.getBytes(),ih.length(),group,handler.port);            
                mcs.send(hi);
            }
            else {
                for(int i=0;i<remAddrs.length;i++) {
                    hi =new DatagramPacket(ih.getBytes(),ih.length(),remAddrs[i],handler.remPorts[i]);
                    ds.send(hi);
                }
            }
        }
        catch(UnsupportedEncodingException uee) {
            System.out.println(this.toString()+".statUpdate "+uee);        
        }
        catch(IOException ioe) {
            System.out.println(this.toString()+".statUpdate "+ioe);        
        }
    }

    /************************************************************************
     * This method will close the ICP handler.
     ************************************************************************/
    synchronized void close() {
        // endLoop goes first, so the FIN leaves while the socket is still open and the thread then
        // stops and closes the socket itself.
        endLoop();
        // A client has neither logs nor dch, so it stops here.
        if (logs ==null) return;
        // A server saves its ID set, closes every client log and empties the map; a later getLog
        // would start new Logs.
        dch.close();
        Collection c =logs.values();
        Iterator i =c.iterator();
        while(i.hasNext()) {
            Log l =(Log) i.next();
            l.close();
        }
        logs.clear();
    }
    
    /************************************************************************
     * This method will finalize the handler.
     ************************************************************************/
    protected void finalize() { close(); }
}
