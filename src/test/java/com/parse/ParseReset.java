package com.parse;

/**
 * Robolectric makes a new MyApp for each test while Parse keeps its static state: this clears it
 * after a test, so the next MyApp can initialise Parse again.
 */
public class ParseReset
{
    public static void reset()
    {
        try
        {
            Parse.destroy();
        }
        catch (RuntimeException e)
        {
            // without saveEventually set up, destroy stops half way: clear the rest here
            ParseCorePlugins.getInstance().reset();
            ParsePlugins.reset();
        }
    }
}
