package com.mivelin.winnipegbuslive;

/**
 * Holds the animation resource id constant.
 */
public abstract class R$anim
{
    public static int shake = 2130772014;
}
