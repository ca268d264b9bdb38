/*
 * Holds a static int passed to RespackManager's progress dialog.
 */
package com.lanrinex.tdzmclient;

public class Resources {
    public static int DefaultIcon = 2131099928;
}
