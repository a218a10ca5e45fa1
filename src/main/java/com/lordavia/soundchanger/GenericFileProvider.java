/*
 * FileProvider subclass that adds no behavior of its own.
 */
package com.lordavia.soundchanger;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {

}
