/*
 * Contract for checking a RequestHead; check reports whether it passes.
 */
package com.dorlarex.header.validate;

import com.dorlarex.header.modle.RequestHead;

public interface Validate 
{
   public static boolean flag = false;
   
   boolean check(RequestHead header);
}
