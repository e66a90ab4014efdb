/*
 * Sends the staged event blob from MonitoringDatabase to a UDP collector in packets of about 1 KB
 * and clears the staged data afterward. upload reads the blob, splits it on newlines, groups lines
 * into packets and sends them one after another on the calling thread. Each send attempt is
 * counted through finishUpload, and only the last packet of a round with no failures triggers
 * deleteUploadedData. A call made while a round is running is counted and replayed once the round
 * ends. A UDP send reports no delivery, so success means only that the socket accepted each
 * packet.
 */
package com.eldatec.libs.monitoring;

import com.eldatec.libs.core.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MonitoringUploader {

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Constants
  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  private final String HOST = "collector.example";
  private static final int PORT = 30666;

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Globals
  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  private DatagramSocket mClientSocket;
  private InetAddress mIpAddress;

  private MonitoringDatabase mDatabase;

  private boolean mIsUploading;
  /**
   * Counts upload calls that arrived during a round; each one triggers one more round when a round
   * finishes.
   */
  private int mPendingUploadRequests;
  /**
   * Send attempts finished in the current round, counted whether they succeeded or failed.
   */
  private int mResponsesCount;
  private int mTotalUploads;
  private boolean mUploadFailed;

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Constructor and Destructor
  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  MonitoringUploader(MonitoringDatabase database, boolean debug){
    mDatabase = database;
    mIsUploading = false;
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Private Services
  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  private void finishUpload(){
    // Once every packet of the round has been counted, the round is over and the uploading flag is
    // cleared.
    mResponsesCount++;
    if (mResponsesCount >= mTotalUploads){
      synchronized(this){
        mIsUploading = false;
        // Only one pending request is used per finished round; any others remain for the rounds
        // that follow.
        if (mPendingUploadRequests > 0){ // If there have been pending upload requests, try again
          mPendingUploadRequests--;
          upload();
        }
      }
    }
  }

  private boolean isUploading(){
    return mIsUploading;
  }

  private void sendData(final String data, int packetIndex){
    try {
      Logger.log(this, "Trying to send = %s", data);
      // getBytes uses the platform default charset, which is UTF-8 on Android.
      byte[]bytes = data.getBytes();

      if (mIpAddress == null){
        // The host name is resolved once and the address is kept for the life of this object.
        mIpAddress = InetAddress.getByName(HOST);
      }

      DatagramPacket packet = new DatagramPacket(bytes, bytes.length, mIpAddress, PORT);

      if (mClientSocket == null){
        mClientSocket = new DatagramSocket();
      }

      mClientSocket.send(packet);

      // Success. Now, clean the staged data from the database
      Logger.log(this, "Successfully uploaded events");

      // Runs once the last packet sends, if no packet failed. It removes all staged events and
      // headers, so a failed upload is sent again whole.
      if (packetIndex == mTotalUploads - 1 && !mUploadFailed){
        mDatabase.deleteUploadedData();
      }

    } catch (Exception e){
      // The failure flag stops the last packet from deleting, so the staged data stays for the
      // next round.
      mUploadFailed = true;
      Logger.log(this, "Failed to upload to (%s): %s", HOST, e.getMessage() != null ? e.getMessage() : "");

    } finally {
      // Every packet is counted, whether it succeeded or failed, so the round always ends.
      this.finishUpload();
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Package Services
  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  void upload(){

    if (this.isUploading()){
      mPendingUploadRequests++;
      Logger.log(this, "Upload already in progress. Aborting.");
      return;
    } else {
      synchronized (this){
        mIsUploading = true;
      }
    }

    String blob = mDatabase.getUploadBlobString();
    // finishUpload still runs, so the uploading flag is cleared. mResponsesCount already equals
    // mTotalUploads from the previous round, or both are 0, so the increment passes its check.
    if (blob.length() == 0){
      Logger.log(this, "Abandoning upload. There are no new events.");
      finishUpload();
      return;
    }

    String separator = "\n";
    // split drops trailing empty strings, so the newline at the end of the blob adds no empty
    // line.
    List<String> lines = Arrays.asList(blob.split(separator));
    List<String> packets = new ArrayList<>();

    // Create the packets array and try to split them
    StringBuilder builder = new StringBuilder();

    for (String line : lines){
      builder.append(String.format("%s\n", line));
      int currentLength = builder.length();
      // A packet is closed only after it passes 1024 chars, so it can exceed that by one line. For
      // example, lines of 600 chars close a packet at 1202.
      if (currentLength > 1024){
        packets.add(builder.toString());
        builder.setLength(0);
      }
    }

    // If the last line has just closed a packet, this adds an empty one, which still counts toward
    // mTotalUploads.
    packets.add(builder.toString());

    // The counters are reset before any send, since each sendData call reads them to find the last
    // packet.
    mTotalUploads = packets.size();
    mResponsesCount = 0;
    mUploadFailed = false;

    // Start the uploads
    int i = 0;
    for (String packet : packets){
      sendData(packet, i);
      i++;
    }

  }

}
