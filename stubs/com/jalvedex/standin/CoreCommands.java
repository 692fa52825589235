/* Stand-in server part: registers what this part of the app's jobs send. See StandInServer. */
package com.jalvedex.standin;

class CoreCommands {
  static void register(StandInServer s) {
  }
}
