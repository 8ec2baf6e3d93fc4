package com.ixteno.nemesis.ble_remote;

import com.parse.ParseObject;

import java.util.Date;

/**
 * One notice of the user, as avisos shows it in its list.
 */
public class Aviso
{
    private String text;
    private Date createdAt;
    private boolean leido; // True when the notice was read
    private String url;
    private String objectId;
    private ParseObject object; // The notice on Parse

    public Aviso(String text, Date createdAt, boolean leido, String url, String objectId, ParseObject object)
    {
        this.text = text;
        this.createdAt = createdAt;
        this.leido = leido;
        this.url = url;
        this.objectId = objectId;
        this.object = object;
    }

    public String getText()
    {
        return text;
    }

    public Date getCreateAt()
    {
        return createdAt;
    }

    public boolean getLeido()
    {
        return leido;
    }

    public void setLeido(boolean leido)
    {
        this.leido = leido;
    }

    public String getURL()
    {
        return url;
    }

    public ParseObject getObject()
    {
        return object;
    }
}
