/*
 * Holds one SMB server slot's connection settings and turns them into jcifs file objects. buildUrl
 * assembles an smb URL from domain, user, password and host. toFile uses that URL when no path is
 * given, and equals compares the URLs of both objects before deferring to Location.equals.
 */
package com.mirivo.touch.smb;

import jcifs.smb.SmbFile;

import com.mirivo.touch.files.Location;

import java.net.MalformedURLException;

public class SmbAddress extends Location
{
	
	String host;
	String user;
	String password;
	String domain;

	public SmbAddress(int titleRes) 
	{
		super(titleRes);
	}
	
    private static boolean isNotEmpty(String data)
    {
        return data != null && data.length() > 0;
    }

    public SmbFile toFile(String path)
    {
        if (path == null)
        {
            path = buildUrl();
        }
        SmbFile file = null;
        try 
        {
            file = new SmbFile(path);
        } 
        catch (MalformedURLException e) 
        {
            showNotice(e.toString());
            try 
            {
                file = new SmbFile("smb://");
            } 
            catch (MalformedURLException e1) 
            {

            }
        }
        return file;
    }

    String buildUrl() 
    {
        StringBuilder sb = new StringBuilder(60);
        sb.append("smb://");
        if (isNotEmpty(this.domain)) 
        {
            sb.append(this.domain);
            sb.append(";");
        }
        if (isNotEmpty(this.user))
        {
            sb.append(this.user);
            sb.append(":");
            sb.append(this.password);
            sb.append("@");
        }
        sb.append(this.host);
        sb.append("/");
        return sb.toString();
    }
	
    @Override
    public int getType()
    {
        return 24;
    }

	@Override
	public boolean isEditable() 
	{
		return false;
	}
	
	@Override
	public boolean equals(Object o) 
    {
        boolean isEqual = false;
        if (o instanceof SmbAddress) 
        {
            SmbAddress p = (SmbAddress) o;
            if (buildUrl().equals(p.buildUrl())) 
            {
                isEqual = super.equals(o);
            }
        }
        return isEqual;
    }

}
