/*
 * Part of the Kalkan provider stand-in (stubs/kalkan): a Kalkan token in a reader. A token is a device, so
 * it is the software stand-in of the token folders: the folder named by the system property tokens.dir
 * holds one folder per reader; token.properties there says what is inserted (type, password, serial,
 * owner.IIN ... for an ID card; UTF-8); the keys live beside it in kalkan.p12, protected with the token's password.
 */
package kz.gov.pki.kalkan.pcsc.tokens;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class AKToken
{
    private final String readerName;
    private final File dir;
    private final Properties props = new Properties();

    /** Opens the token inserted in the reader; IOException when the reader is empty or unknown. */
    public AKToken(String readerName) throws IOException
    {
        this.readerName = readerName;
        this.dir = readerDir(readerName);
        File f = new File(dir, "token.properties");
        if (!f.isFile())
        {
            throw new IOException("CARD_EXCEPTION: no token in the reader " + readerName);
        }
        InputStream in = new FileInputStream(f);
        try
        {
            props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        finally
        {
            in.close();
        }
    }

    public static File readerDir(String readerName)
    {
        return new File(System.getProperty("tokens.dir", "tokens"), readerName);
    }

    public String getReaderName()
    {
        return readerName;
    }

    public String getType()
    {
        return props.getProperty("type", "");
    }

    public String getTokenId()
    {
        return props.getProperty("serial");
    }

    /** Owner data of an ID card (IIN, LASTNAME, FIRSTNAME, MIDDLENAME...), null when the token has none. */
    public String getPublicPartInfo(String info)
    {
        return props.getProperty("owner." + info);
    }

    public char[] getPassword()
    {
        return props.getProperty("password", "").toCharArray();
    }

    public void checkPassword(char[] password) throws IOException
    {
        if (password != null && !String.valueOf(password).equals(props.getProperty("password", "")))
        {
            throw new IOException("WRONG_PIN: wrong password of the token in the reader " + readerName);
        }
    }

    public void setPassword(char[] password) throws IOException
    {
        props.setProperty("password", String.valueOf(password));
        OutputStream out = new FileOutputStream(new File(dir, "token.properties"));
        try
        {
            props.store(new OutputStreamWriter(out, StandardCharsets.UTF_8), null);
        }
        finally
        {
            out.close();
        }
    }

    public File getKeysFile()
    {
        return new File(dir, "kalkan.p12");
    }
}
