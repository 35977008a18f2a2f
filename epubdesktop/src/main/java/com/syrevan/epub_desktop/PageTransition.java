/*
 * Page-turn animation choices: none, slide or curl.
 */
package com.syrevan.epub_desktop;

public enum PageTransition
{
    None, 
    Slide, 
    Curl;
}
