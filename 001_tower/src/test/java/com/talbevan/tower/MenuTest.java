/*
 * Runs the shared menu jobs with this game's menu field names and its On and Off labels.
 */
package com.talbevan.tower;

public class MenuTest extends MenuJobs {
  public MenuTest() {
    super("state", "selected", "menu", "highscore", "On", "Off");
  }
}
