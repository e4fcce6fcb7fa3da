/*
 * Runs the shared menu jobs with this game's field names and its own on and off label strings.
 */
package com.talbevan.tower;

public class MenuTest extends MenuJobs {
  public MenuTest() {
    super("screenState", "selectedItem", "menuItems", "highScore", "\u0412\u043a\u043b", "\u0412\u044b\u043a\u043b");
  }
}
