/*
 * Tracks a limited number of per-user slots. tryAcquire spends a slot on a new key and only
 * refreshes the timestamp of a known key. releaseExpired hands back the slot of every key idle
 * longer than EXPIRY_MILLIS. setFreeSlots sets the remaining capacity, and reset empties
 * everything.
 */
package com.obvelin.jira.model;

import com.obvelin.jira.core.JiraHelper2;
import com.obvelin.jira.data.Issue2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TimedSlots
{
  /**
   * 20 * 60 * 1000 = 1,200,000 ms, which is 20 minutes.
   */
  private static final int EXPIRY_MILLIS = 20 * 60 * 1000;

  private int freeSlots = 0;

  private Map<String, Long> timestamps = new HashMap<String, Long>();

  private int getFreeSlots()
  {
    return freeSlots;
  }

  public void initSlots()
  {
    String key = JiraHelper2.getCurrentUserKey();
    tryAcquire(key);
  }

  public void setFreeSlots(int freeSlots)
  {
    this.freeSlots = freeSlots;
  }

  private Map<String, Long> getTimestamps()
  {
    return timestamps;
  }

  @SuppressWarnings("unchecked")
  public Collection<Issue2> getRegisteredItems()
  {
      Collection<Issue2> rc = new ArrayList<Issue2>();
      Set<String> usernames = getTimestamps().keySet();
      for (String name : usernames)
      {
          Issue2 uh = JiraHelper2.getUserHolder(name);
          if (uh != null) rc.add(uh);
      }
      return rc;
  }
  public boolean tryAcquire(String currentUserKey)
  {
    if (currentUserKey == null || currentUserKey.length() == 0) return false;
    // With no slots left, even a key that already holds a slot is refused and its timestamp is not
    // refreshed.
    if (freeSlots == 0) return false;
    if (!timestamps.containsKey(currentUserKey))
    {
      timestamps.put(currentUserKey, System.currentTimeMillis());
      freeSlots--;
    }
    else
    {
      timestamps.put(currentUserKey, System.currentTimeMillis());
    }
    return true;
  }

  public void releaseExpired()
  {
    Iterator<String> iterator = timestamps.keySet().iterator();
    while (iterator != null && iterator.hasNext())
    {
      String key = iterator.next();
      long diff = System.currentTimeMillis() - timestamps.get(key);
      // E.g. a key last seen 1,200,001 ms ago is released, while one seen exactly 1,200,000 ms ago
      // is kept.
      if (diff > EXPIRY_MILLIS)
      {
        iterator.remove();
        freeSlots++;
      }
    }
  }

  public void reset()
  {
    // With zero slots, every tryAcquire fails until setFreeSlots is called again.
    freeSlots = 0;
    timestamps.clear();
  }
}
