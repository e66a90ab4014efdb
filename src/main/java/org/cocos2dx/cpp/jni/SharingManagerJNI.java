/*
 * Declares the sharing bridge for Facebook, Twitter, e-mail, Instagram, WhatsApp and the
 * clipboard. Each call carries a caller-chosen id that notifySharingResults echoes back with an
 * integer result.
 */
package org.cocos2dx.cpp.jni;

public interface SharingManagerJNI {
    void shareLinkOnFacebook(int id, String title, String description, String linkURL, String imageURL);
    void sharePhotoOnFacebook(int id, String imagePath);
    void shareToClipboard(int id, String text, String url);
    void shareOnTwitter(int id, String tweet, String tag, String imagePath);
    void shareOnEmail(int id, String subject, String message, String imagePath, boolean isHTML);
    void shareOnInstagram(int id, String imagePath);
    void shareOnWhatsapp(int id, String text, String imagePath);
    void notifySharingResults(int id, int result);
}
