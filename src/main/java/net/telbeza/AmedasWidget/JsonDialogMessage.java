/*
 * Holds one dialog message: a number, a title, the body text, and start and end times kept as
 * plain strings. It is used only through setters and getters. Nothing is validated or converted,
 * so an unset String field reads as null and an unset number reads as 0.
 */
package net.telbeza.AmedasWidget;

public class JsonDialogMessage {
    //ダイアログのタイトル
    private String sTitle;

    //メッセージ
    private String sMessage;

    //開始時刻
    private String sStartTime;

    //終了時刻
    private String sEndTime;

    //メッセージ番号
    private int    iNumber;

    public void    setNumber(int number) {
        this.iNumber = number;
    }

    public int    getNumber() {
        return iNumber;
    }

    public void    setTitle(String title) {
        this.sTitle = title;
    }

    public String getTitle() {
        return sTitle;
    }

    public void    setMessage(String message) {
        this.sMessage = message;
    }

    public String getMessage() {
        return sMessage;
    }

    public void    setStartTime(String time) {
        this.sStartTime = time;
    }

    public String getStartTime() {
        return sStartTime;
    }

    public void    setEndTime(String time) {
        this.sEndTime = time;
    }

    public String getEndTime() {
        return sEndTime;
    }
}   //public class JsonDialogMessage
