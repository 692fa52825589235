package com.jalvedex.chat;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.*;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.view.animation.Animation;
import android.widget.*;
import android.webkit.WebView;
import org.json.*;
import java.io.*;
import java.lang.ref.*;
import java.net.*;
import java.security.SignatureException;
import java.util.*;
import java.util.concurrent.Callable;
import com.jalvedex.*;
import com.jalvedex.base.*;
import com.jalvedex.chat.*;
import com.jalvedex.game.*;
import com.jalvedex.net.*;
import com.jalvedex.offer.*;
import com.jalvedex.offer.core.*;
import com.jalvedex.utils.*;
import com.jalvedex.view.*;
import com.jalvedex.web.*;
import com.jalvedex.db.*;
import com.jalvedex.amazon.*;

public abstract class Card extends AbstractDataStateProvider implements Comparable<Card> {
  public boolean chatActive;
  public List<ChatMessage> messages;
  public int state;
  public void addChatMessage(String a0, Card a1, int a2) {}
  public void addSelfMessage(String a0) {}
  public void addSystemMessage(String a0) {}
  public int compareTo(Card a0) { return 0; }
  public int getState() { return 0; }
  public String getTitle() { return null; }
  public void setChatActive(boolean a0) {}
  public void setState(int a0) {}
}
