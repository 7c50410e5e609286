/*
 * Mutable holder for one message: the parser builds it, and the bubbles and conversation screens
 * read it. Apart from imageUrls, every field starts unset and is filled through its setter.
 * MessageParser sets all of them except older, loading, loadedImageCount and file.
 */
package app.norvomex.texting.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One message of a conversation, or the latest message of a conversation row on the dashboard.
 */
public class ConversationRequest {
    /**
     * Server id; MessagesAdapter offers deletion only when it is non-empty.
     */
    private String id;
    private String otherNumber;
    /**
     * The contact name when one is found, otherwise the formatted number.
     */
    private String otherName;
    private String text;
    /**
     * May be null, in which case the bubble shows no time.
     */
    private Date date;
    /**
     * For sent messages, "pending" shows as Sending… and any other non-empty value shows as it is.
     */
    private String status;
    /**
     * Decides the bubble's side, and hides the status for received messages.
     */
    private boolean incoming;
    // set for messages of an older page, which go to the top of the list
    private boolean older;
    // set while the message's images are being downloaded
    private boolean loading;
    /**
     * Never null; a bubble with any URL here shows its pictures instead of the text.
     */
    private List<String> imageUrls = new ArrayList<>();
    private int loadedImageCount;
    // the local file of a picture being sent
    private File file;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOtherNumber() {
        return otherNumber;
    }

    public void setOtherNumber(String otherNumber) {
        this.otherNumber = otherNumber;
    }

    public String getOtherName() {
        return otherName;
    }

    public void setOtherName(String otherName) {
        this.otherName = otherName;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public boolean isOlder() {
        return older;
    }

    public void setOlder(boolean older) {
        this.older = older;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public List<String> getImageUrls() {
        // Returns the live list, so changes made through it show in hasImages.
        return imageUrls;
    }

    public void addImageUrl(String url) {
        imageUrls.add(url);
    }

    public boolean hasImages() {
        return !imageUrls.isEmpty();
    }

    public int getLoadedImageCount() {
        return loadedImageCount;
    }

    public void setLoadedImageCount(int loadedImageCount) {
        this.loadedImageCount = loadedImageCount;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
