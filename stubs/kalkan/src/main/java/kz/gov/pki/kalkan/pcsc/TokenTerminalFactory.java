/*
 * Part of the Kalkan provider stand-in (stubs/kalkan): the javax.smartcardio readers of the token folders (see
 * AKToken), offered as the TerminalFactory type TOKENS. A run selects it with the system property
 * javax.smartcardio.TerminalFactory.DefaultType=TOKENS, the Kalkan provider registered before the first use. A reader holds a
 * card when its folder has a token.properties; the stand-in cards take no APDUs.
 */
package kz.gov.pki.kalkan.pcsc;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

import kz.gov.pki.kalkan.pcsc.tokens.AKToken;

public class TokenTerminalFactory extends TerminalFactorySpi
{
    public TokenTerminalFactory(Object params)
    {
    }

    protected CardTerminals engineTerminals()
    {
        return new CardTerminals()
        {
            public List<CardTerminal> list(State state) throws CardException
            {
                List<CardTerminal> list = new ArrayList<CardTerminal>();
                File[] dirs = new File(System.getProperty("tokens.dir", "tokens")).listFiles(File::isDirectory);
                if (dirs != null)
                {
                    Arrays.sort(dirs);
                    for (File dir : dirs)
                    {
                        Reader reader = new Reader(dir.getName());
                        boolean present = reader.isCardPresent();
                        if (state == State.ALL || (present == (state == State.CARD_PRESENT || state == State.CARD_INSERTION)))
                        {
                            list.add(reader);
                        }
                    }
                }
                return list;
            }

            public boolean waitForChange(long timeout)
            {
                return false;
            }
        };
    }

    private static class Reader extends CardTerminal
    {
        private final String name;

        Reader(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }

        public Card connect(String protocol) throws CardException
        {
            throw new CardException("the token stand-in in " + name + " takes no APDUs");
        }

        public boolean isCardPresent()
        {
            return new File(AKToken.readerDir(name), "token.properties").isFile();
        }

        public boolean waitForCardPresent(long timeout)
        {
            return isCardPresent();
        }

        public boolean waitForCardAbsent(long timeout)
        {
            return !isCardPresent();
        }
    }
}
