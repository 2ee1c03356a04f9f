package com.mivelin.winnipegbuslive;

/**
 * Holds the font resource id constant.
 */
public abstract class R$font
{
    public static int lcd_dot = 2131230720;
}
