/*
 * Connects an Android activity's lifecycle to Google Play Games through GameHelper, tracks which
 * player is signed in, fetches a server auth code for that player in the background, and reports
 * achievement unlocks one at a time back to native code. Session-bound work is stamped with an
 * account generation and player ID, and invalidateAccountSession bumps the generation and clears
 * the credential, pending fetch or retry, and achievement queue, so late results from an older
 * session are dropped. GameHelper setup must run on the main thread before use, and the queue and
 * fetch or retry handles are changed from main-thread runnables. A static generation counter lets
 * only the newest undestroyed instance act.
 */
package com.fenvolia.gpgs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievements;
import com.google.example.games.basegameutils.GameHelper;
import com.fenvolia.fenvolia.Native;
import com.safedk.android.utils.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class JGPGS
  extends com.fenvolia.fenvolia.LifecycleObserver
  implements GameHelper.GameHelperListener
{
  private GameHelper mHelper;
  private volatile Activity mActivity;
  private final Context mApplicationContext;
  private final String mPackageName;

  /**
   * Retry delay is 2000 ms shifted left by the attempt count, with the shift capped at 5 and the
   * result capped at 60000 ms: attempts 0..4 wait 2, 4, 8, 16 and 32 s, and attempt 5 would be 64
   * s but is capped to 60 s.
   */
  private static final long AUTH_FETCH_TIMEOUT_SECONDS = 30L;
  private static final long AUTH_RETRY_INITIAL_DELAY_MS = 2000L;
  private static final long AUTH_RETRY_MAX_DELAY_MS = 60000L;
  /**
   * Each constructed instance takes the next value here; ACTIVE_INSTANCE_GENERATION holds the one
   * instance allowed to act, or 0 once it is destroyed.
   */
  private static final java.util.concurrent.atomic.AtomicLong NEXT_INSTANCE_GENERATION =
      new java.util.concurrent.atomic.AtomicLong(0L);
  private static final java.util.concurrent.atomic.AtomicLong ACTIVE_INSTANCE_GENERATION =
      new java.util.concurrent.atomic.AtomicLong(0L);

  /**
   * The auth code counts only while mAuthCodePlayerId equals mExpectedPlayerId; mExpectedPlayerId
   * is the player the current session is bound to, empty when there is none.
   */
  private volatile String mAuthCode = null;
  private volatile String mAuthCodePlayerId = "";
  private volatile String mExpectedPlayerId = "";
  /**
   * Starts at 1 and is incremented on every invalidation; achievement requests and auth fetches
   * record the value at creation and are ignored once it has moved on.
   */
  private final java.util.concurrent.atomic.AtomicLong mAccountGeneration =
      new java.util.concurrent.atomic.AtomicLong(1L);
  /**
   * Keeps at most one refresh runnable queued on the main handler at a time.
   */
  private final java.util.concurrent.atomic.AtomicBoolean mSessionRefreshPosted =
      new java.util.concurrent.atomic.AtomicBoolean(false);
  private volatile boolean mDestroyed = false;
  private final Object mSetupLock = new Object();
  private volatile boolean mSetupComplete = false;
  private final Handler mMainHandler = new Handler(Looper.getMainLooper());
  private final Object mLifecycleLock = new Object();
  /**
   * These three flags are read and written only under mLifecycleLock; they order onStop's posted
   * disconnect against a following onStart.
   */
  private boolean mDisconnectInProgress = false;
  private boolean mReplayStartAfterDisconnect = false;
  private boolean mActivityStarted = false;
  private final long mInstanceGeneration = NEXT_INSTANCE_GENERATION.incrementAndGet();
  /**
   * At most one of a running fetch or a pending retry exists; startAuthCodeFetch and
   * scheduleAuthRetry refuse to start while either handle is set.
   */
  private PreLoginFetch mPreLoginFetch = null;
  private Runnable mAuthRetryRunnable = null;
  private int mAuthRetryAttempt = 0;
  /**
   * FIFO of unlock requests; when mAchievementRequestInFlight is true, the head is the one
   * awaiting a result.
   */
  private final java.util.ArrayDeque<AchievementRequest> mAchievementRequests =
      new java.util.ArrayDeque<AchievementRequest>();
  private boolean mAchievementRequestInFlight = false;

  private String FenvoliaClientId = "PLACEHOLDER_CLIENT_ID_1.apps.googleusercontent.com";
  private String FlareClientId = "PLACEHOLDER_CLIENT_ID_2.apps.googleusercontent.com";

  // initialize GPGS
  public JGPGS(Activity activity)
  {
    mActivity = activity;
    mApplicationContext = activity.getApplicationContext();
    mPackageName = activity.getPackageName();

    // initialize GameHelper
    mHelper = new GameHelper(mActivity, GameHelper.CLIENT_GAMES);
    mHelper.enableDebugLog(true);
    // Constructing an instance makes it the active one, so any earlier instance stops acting even
    // before its own onDestroy runs.
    ACTIVE_INSTANCE_GENERATION.set(mInstanceGeneration);
  }

  private boolean isActiveInstance()
  {
    return !mDestroyed && ACTIVE_INSTANCE_GENERATION.get() == mInstanceGeneration;
  }

  /**
   * Runs GameHelper setup once, always on the main thread; a caller on another thread posts the
   * setup and blocks until it has run, so the helper is ready when this returns.
   */
  public void ensureSetup()
  {
    if (mSetupComplete || !isActiveInstance())
    {
      return;
    }
    if (Looper.myLooper() == Looper.getMainLooper())
    {
      runSetup();
      return;
    }
    final CountDownLatch setupLatch = new CountDownLatch(1);
    mMainHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          runSetup();
        }
        finally
        {
          setupLatch.countDown();
        }
      }
    });
    // Waiting continues through interrupts, because returning early would let the caller use an
    // unset helper; the interrupt status is restored once the latch opens.
    boolean interrupted = false;
    while (true)
    {
      try
      {
        setupLatch.await();
        break;
      }
      catch (InterruptedException ignored)
      {
        interrupted = true;
      }
    }
    if (interrupted)
    {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Double-checked under mSetupLock; mSetupComplete is set only after helper.setup returns, so a
   * throwing setup leaves it false and a later call tries again.
   */
  private void runSetup()
  {
    if (mSetupComplete || !isActiveInstance())
    {
      return;
    }
    synchronized (mSetupLock)
    {
      if (mSetupComplete || !isActiveInstance())
      {
        return;
      }
      if (mHelper == null)
      {
        return;
      }
      mHelper.setup(this);
      mSetupComplete = true;
    }
  }

  /**
   * On the main thread the command runs inline before this returns; from any other thread it is
   * posted and runs later.
   */
  private void runOnMainThread(Runnable command)
  {
    if (command == null)
    {
      return;
    }
    if (Looper.myLooper() == Looper.getMainLooper())
    {
      command.run();
    }
    else
    {
      mMainHandler.post(command);
    }
  }

  // on activity create
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    ensureSetup();
  }

  // on activity result
  @Override
  public void onActivityResult(int request, int response, Intent data)
  {
    ensureSetup();
    if (!isActiveInstance() || mHelper == null)
    {
      return;
    }
    // A response of 10001 is handled as a sign-out: the session is invalidated, failing queued
    // achievements, before the helper signs out; other results go to GameHelper.
    if(response == 10001)
    {
      invalidateAccountSession(true);
      mHelper.signOut();
    }
    else
    {
      mHelper.onActivityResult(request, response, data);
    }
  }

  // on activity start
  @Override
  public void onStart()
  {
    ensureSetup();
    if(isActiveInstance() && mHelper != null)
    {
      boolean waitForDisconnect;
      // If a disconnect posted by onStop has not run yet, the start is deferred and replayed after
      // it, so helper.onStart never runs before that helper.onStop.
      synchronized (mLifecycleLock)
      {
        mActivityStarted = true;
        waitForDisconnect = mDisconnectInProgress;
        if (waitForDisconnect)
        {
          mReplayStartAfterDisconnect = true;
        }
      }
      if (!waitForDisconnect)
      {
        mHelper.onStart(mActivity);
        refreshCurrentAccountSession();
      }
    }
  }

  // on activity stop
  @Override
  public void onStop()
  {
    final boolean shouldDisconnect;
    synchronized (mLifecycleLock)
    {
      mActivityStarted = false;
      mReplayStartAfterDisconnect = false;
      // Disconnect is skipped before setup, and a second onStop while one disconnect is pending
      // does not post another.
      shouldDisconnect = mSetupComplete && !mDisconnectInProgress;
      if (shouldDisconnect)
      {
        mDisconnectInProgress = true;
      }
    }
    if (!shouldDisconnect)
    {
      return;
    }

    mMainHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        boolean shouldReplayStart = false;
        try
        {
          GameHelper helper = mHelper;
          if (helper != null)
          {
            helper.onStop();
          }
        }
        catch (Throwable t)
        {
          Native.log("Error disconnecting Google Play Games client: " + t);
        }
        finally
        {
          // Cleared in finally so a throwing helper.onStop cannot leave onStart deferring forever;
          // the start is replayed only if the activity is still started.
          synchronized (mLifecycleLock)
          {
            mDisconnectInProgress = false;
            shouldReplayStart = mReplayStartAfterDisconnect && mActivityStarted;
            mReplayStartAfterDisconnect = false;
          }
          if (shouldReplayStart)
          {
            // The replay is posted again and rechecks state, since the instance may have been
            // destroyed or the activity stopped meanwhile.
            mMainHandler.post(new Runnable()
            {
              @Override
              public void run()
              {
                if (isActiveInstance() && mActivity != null && mSetupComplete && mHelper != null)
                {
                  mHelper.onStart(mActivity);
                  refreshCurrentAccountSession();
                }
              }
            });
          }
        }
      }
    });
  }

  // on activity destroy
  @Override
  public void onDestroy()
  {
    // Marking destroyed and releasing the active slot come first, so callbacks already queued see
    // isActiveInstance false; compareAndSet leaves a newer instance's slot alone.
    mDestroyed = true;
    ACTIVE_INSTANCE_GENERATION.compareAndSet(mInstanceGeneration, 0L);
    // Pending achievements are dropped without failure callbacks, and
    // notifyAchievementReportResult would return early here anyway because the instance is no
    // longer active.
    invalidateAccountSession(false);
    synchronized (mLifecycleLock)
    {
      mActivityStarted = false;
      mReplayStartAfterDisconnect = false;
    }
    mActivity = null;
    super.onDestroy();
  }

  public void signIn()
  {
    ensureSetup();
    runOnMainThread(new Runnable()
    {
      @Override
      public void run()
      {
        if(!isActiveInstance() || mActivity == null || mHelper == null)
        {
          return;
        }
        // Invalidating before the user-initiated sign-in fails achievements queued for the old
        // player, so they cannot be sent under the new one.
        invalidateAccountSession(true);
        mHelper.beginUserInitiatedSignIn();
      }
    });
  }

  public void signOut()
  {
    ensureSetup();
    runOnMainThread(new Runnable()
    {
      @Override
      public void run()
      {
        if(!isActiveInstance() || mHelper == null)
        {
          return;
        }
        invalidateAccountSession(true);
        mHelper.signOut();
      }
    });
  }

  /**
   * True only when the player GameHelper reports equals the bound player; a missing credential
   * does not make it false. When a player is present but unbound or lacks a credential, a refresh
   * is posted rather than run inline. Example: bound "" and helper reports p1, so this returns
   * false and posts a refresh that binds p1 and starts a fetch; later calls return true.
   */
  public boolean isLoggedIn()
  {
    ensureSetup();
    if(!isActiveInstance() || mHelper == null)
    {
      return false;
    }
    String expectedPlayerId = mExpectedPlayerId;
    String currentPlayerId = currentPlayerId();
    boolean signedIn =
        !expectedPlayerId.isEmpty() && expectedPlayerId.equals(currentPlayerId);
    boolean hasCredential =
        mAuthCode != null && !mAuthCode.isEmpty() && mAuthCodePlayerId.equals(expectedPlayerId);
    if (!currentPlayerId.isEmpty() && (!signedIn || !hasCredential))
    {
      requestSessionRefresh();
    }
    return signedIn;
  }

  public String userId()
  {
    ensureSetup();
    String id = "";
    if(isLoggedIn())
    {
      // mExpectedPlayerId matched the helper's player at the moment isLoggedIn checked.
      return mExpectedPlayerId;
    }
    return id;
  }

  public String userName()
  {
    ensureSetup();
    String displayName = "";
    if(isLoggedIn())
    {
      try
      {
        // Any exception from the player lookup is logged and the empty name returned.
        final Player player = Games.Players.getCurrentPlayer(mHelper.getApiClient());
        if (player != null)
        {
          return player.getDisplayName();
        }
      }
      catch (Throwable t)
      {
        Native.log("Error getting current GPGS player name: " + t);
      }
    }

    return displayName;
  }

  public void showAchievements()
  {
    ensureSetup();
    runOnMainThread(new Runnable()
    {
      @Override
      public void run()
      {
        final Activity activity = mActivity;
        if (!isActiveInstance() || !isLoggedIn() || activity == null)
        {
          return;
        }
        try
        {
          // Request code 0; a null intent starts nothing.
          safeStartActivityForResult(
              activity,
              Games.Achievements.getAchievementsIntent(mHelper.getApiClient()),
              0);
        }
        catch (Throwable t)
        {
          Native.log("Error showing GPGS achievements: " + t);
        }
      }
    });
  }

  public void resetAchievements()
  {
    Native.log("GPGS achievement reset unsupported.");
  }

  /**
   * getIdentifier returns 0 when no string resource has this name.
   */
  protected int getStringId(String id)
  {
    return mApplicationContext.getResources().getIdentifier(id, "string", mPackageName);
  }

  // get string
  protected String getRString(String id)
  {
    // Falls back to the argument itself, so callers may pass either a string resource name or a
    // literal achievement ID.
    int resId = getStringId(id);
    return resId != 0 ? mApplicationContext.getResources().getString(resId) : id;
  }

  private static native void achievementReportResult(String id, long callbackId, boolean success);

  /**
   * Suppressed once the instance is inactive; anything thrown by the native call is logged instead
   * of propagating into the queue logic.
   */
  private void notifyAchievementReportResult(final String id, final long callbackId, final boolean success)
  {
    if (!isActiveInstance())
    {
      return;
    }
    try
    {
      achievementReportResult(id, callbackId, success);
    }
    catch (Throwable t)
    {
      Native.log("Unable to deliver GPGS achievement callback: " + t);
    }
  }

  /**
   * Acts only if the request is still the head; after an invalidation cleared the queue, a late
   * result is ignored so no callback fires twice. It then starts the next queued request.
   */
  private void finishAchievementRequest(AchievementRequest request, boolean success)
  {
    if (mAchievementRequests.peekFirst() != request)
    {
      return;
    }
    mAchievementRequests.removeFirst();
    mAchievementRequestInFlight = false;
    notifyAchievementReportResult(request.achievementId, request.requestId, success);
    processNextAchievementRequest();
  }

  /**
   * A request is current only if the generation has not moved and its player is both the bound
   * player and the helper's live player.
   */
  private boolean isAchievementRequestCurrent(AchievementRequest request)
  {
    return request != null
        && isActiveInstance()
        && request.accountGeneration == mAccountGeneration.get()
        && request.playerId.equals(mExpectedPlayerId)
        && request.playerId.equals(currentPlayerId());
  }

  /**
   * Sends one unlock at a time. A stale head does not fail alone: the whole session is
   * invalidated, failing every queued request, and a refresh rebinds to whoever is signed in now.
   * Example: requests queued for p1 at generation 3, then p2 signs in, so all fail and the session
   * rebinds to p2.
   */
  private void processNextAchievementRequest()
  {
    if (!isActiveInstance())
    {
      clearAchievementRequests(false);
      return;
    }
    if (mAchievementRequestInFlight || mAchievementRequests.isEmpty())
    {
      return;
    }
    final AchievementRequest request = mAchievementRequests.peekFirst();
    if (!isAchievementRequestCurrent(request))
    {
      invalidateAccountSession(true);
      refreshCurrentAccountSession();
      return;
    }

    mAchievementRequestInFlight = true;
    try
    {
      final String realId = getRString(request.achievementId);
      PendingResult<Achievements.UpdateAchievementResult> result =
          Games.Achievements.unlockImmediate(mHelper.getApiClient(), realId);
      result.setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>()
      {
        @Override
        public void onResult(Achievements.UpdateAchievementResult updateResult)
        {
          // The result is moved to the main thread so the queue is only touched there.
          runOnMainThread(new Runnable()
          {
            @Override
            public void run()
            {
              if (!isActiveInstance())
              {
                clearAchievementRequests(false);
                return;
              }
              if (!isAchievementRequestCurrent(request))
              {
                // Invalidates only if this request still heads the queue; if the queue was already
                // cleared, there is nothing left to fail.
                if (mAchievementRequests.peekFirst() == request)
                {
                  invalidateAccountSession(true);
                  refreshCurrentAccountSession();
                }
                return;
              }

              boolean success = false;
              if (updateResult == null || updateResult.getStatus() == null)
              {
                Native.log("GPGS achievement report returned no result for " + request.achievementId);
              }
              else
              {
                int statusCode = updateResult.getStatus().getStatusCode();
                // STATUS_ACHIEVEMENT_UNLOCKED also counts as success, so an achievement already
                // unlocked reports true.
                success =
                    updateResult.getStatus().isSuccess()
                    || statusCode == com.google.android.gms.games.GamesStatusCodes
                        .STATUS_ACHIEVEMENT_UNLOCKED;
                if (!success)
                {
                  Native.log(
                      "GPGS achievement report failed for " + request.achievementId
                      + " with status " + updateResult.getStatus());
                }
              }
              finishAchievementRequest(request, success);
            }
          });
        }
      });
    }
    catch (Throwable t)
    {
      // A synchronous failure finishes the head with false, which also moves on to the next
      // request.
      Native.log("GPGS achievement report threw for " + request.achievementId + ": " + t);
      finishAchievementRequest(request, false);
    }
  }

  /**
   * Drops the queue without failure callbacks; a result still arriving for the old head then fails
   * the head check in finishAchievementRequest and is ignored.
   */
  protected void abandonAchievementReports()
  {
    runOnMainThread(new Runnable()
    {
      @Override
      public void run()
      {
        mAchievementRequests.clear();
        mAchievementRequestInFlight = false;
      }
    });
  }

  // achievements !!!
  protected void completeAchievement(String id, long callbackId)
  {
    ensureSetup();
    runOnMainThread(new Runnable()
    {
      @Override
      public void run()
      {
        // Not signed in fails the callback at once rather than queueing it.
        if (!isLoggedIn())
        {
          notifyAchievementReportResult(id, callbackId, false);
          return;
        }
        String playerId = mExpectedPlayerId;
        if (playerId.isEmpty())
        {
          notifyAchievementReportResult(id, callbackId, false);
          return;
        }
        // The request is stamped with the current generation and player, which
        // isAchievementRequestCurrent later compares against.
        mAchievementRequests.addLast(
            new AchievementRequest(
                id,
                callbackId,
                playerId,
                mAccountGeneration.get()));
        processNextAchievementRequest();
      }
    });
  }

  /**
   * Returns null unless signed in and the stored code belongs to the bound player.
   */
  protected String authCode()
  {
    if (!isLoggedIn())
    {
      return null;
    }
    String authCode = mAuthCode;
    if (authCode == null || authCode.isEmpty() || !mAuthCodePlayerId.equals(mExpectedPlayerId))
    {
      return null;
    }
    return authCode;
  }

  // connection failed
  @Override
  public void onSignInFailed()
  {
    runOnMainThread(new Runnable()
    {
      @Override
      public void run()
      {
        if(!isActiveInstance())
        {
          return;
        }

        if (mHelper == null)
        {
          return;
        }

        // If the helper still reports a player, the session is refreshed rather than dropped; with
        // no player it is invalidated, failing queued achievements.
        if (!currentPlayerId().isEmpty())
        {
          refreshCurrentAccountSession();
        }
        else
        {
          invalidateAccountSession(true);
        }
      }
    });
  }

  @Override
  public void onSignInSucceeded()
  {
    runOnMainThread(new Runnable()
    {
      @Override
      public void run()
      {
        refreshCurrentAccountSession();
      }
    });
  }

  public String getClientId()
  {
    // The client id depends only on the package name. Every package other than com.fenvolia.zgi gets
    // FlareClientId.
    return (mPackageName.equals("com.fenvolia.zgi")) ? FenvoliaClientId : FlareClientId;
  }

  /**
   * The empty string stands for no player on every failure path, and callers test isEmpty rather
   * than null.
   */
  private String currentPlayerId()
  {
    GameHelper helper = mHelper;
    if (!isActiveInstance() || helper == null)
    {
      return "";
    }
    try
    {
      if (!helper.isSignedIn() || helper.getApiClient() == null)
      {
        return "";
      }
      String playerId = Games.Players.getCurrentPlayerId(helper.getApiClient());
      return playerId == null ? "" : playerId;
    }
    catch (Throwable t)
    {
      Native.log("Error getting current GPGS player ID: " + t);
      return "";
    }
  }

  /**
   * Reads only this instance's fields, so PreLoginFetch can call it off the main thread;
   * isCurrentSession adds the live helper check.
   */
  private boolean isExpectedSession(long generation, String playerId)
  {
    return isActiveInstance()
        && generation == mAccountGeneration.get()
        && playerId != null
        && !playerId.isEmpty()
        && playerId.equals(mExpectedPlayerId);
  }

  private boolean isCurrentSession(long generation, String playerId)
  {
    return isExpectedSession(generation, playerId) && playerId.equals(currentPlayerId());
  }

  private void clearAuthCredential()
  {
    mAuthCode = null;
    mAuthCodePlayerId = "";
  }

  /**
   * cancel(true) may interrupt the background await; the backoff count is reset so the next
   * session's retries start at 2 s.
   */
  private void cancelAuthWork()
  {
    Runnable pendingRetry = mAuthRetryRunnable;
    if (pendingRetry != null)
    {
      mMainHandler.removeCallbacks(pendingRetry);
      mAuthRetryRunnable = null;
    }
    PreLoginFetch pendingFetch = mPreLoginFetch;
    if (pendingFetch != null)
    {
      pendingFetch.cancel(true);
      mPreLoginFetch = null;
    }
    mAuthRetryAttempt = 0;
  }

  private void clearAchievementRequests(boolean reportFailures)
  {
    // Copied before clearing, so the queue is already empty when the failure callbacks run.
    java.util.ArrayDeque<AchievementRequest> pending =
        new java.util.ArrayDeque<AchievementRequest>(mAchievementRequests);
    mAchievementRequests.clear();
    mAchievementRequestInFlight = false;
    if (reportFailures)
    {
      for (AchievementRequest request : pending)
      {
        notifyAchievementReportResult(request.achievementId, request.requestId, false);
      }
    }
  }

  private void invalidateAccountSession(boolean failPendingAchievements)
  {
    // The generation is bumped first, so any fetch or result checked after this point is already
    // stale.
    mAccountGeneration.incrementAndGet();
    clearAuthCredential();
    mExpectedPlayerId = "";
    cancelAuthWork();
    clearAchievementRequests(failPendingAchievements);
  }

  private void requestSessionRefresh()
  {
    if (!isActiveInstance() || !mSessionRefreshPosted.compareAndSet(false, true))
    {
      return;
    }
    mMainHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        // The flag is reset before refreshing so the refresh itself can request another one.
        mSessionRefreshPosted.set(false);
        refreshCurrentAccountSession();
      }
    });
  }

  private void refreshCurrentAccountSession()
  {
    if (!isActiveInstance() || mHelper == null)
    {
      return;
    }
    // With no live player the existing binding is kept untouched.
    String currentPlayerId = currentPlayerId();
    if (currentPlayerId.isEmpty())
    {
      return;
    }
    // On a player change the old session is invalidated and the new player bound under the new
    // generation. Example: bound p1 at generation 5, helper reports p2, so the generation becomes
    // 6, p2 is bound, and a fetch for (6, p2) starts.
    if (!currentPlayerId.equals(mExpectedPlayerId))
    {
      invalidateAccountSession(true);
      mExpectedPlayerId = currentPlayerId;
    }
    if (!currentPlayerId.equals(mAuthCodePlayerId) || mAuthCode == null || mAuthCode.isEmpty())
    {
      startAuthCodeFetch(mAccountGeneration.get(), currentPlayerId);
    }
  }

  private void startAuthCodeFetch(long generation, String playerId)
  {
    if (!isCurrentSession(generation, playerId)
        || mPreLoginFetch != null
        || mAuthRetryRunnable != null)
    {
      return;
    }
    // If the executor refuses the task, the handle is cleared and a backoff retry is scheduled
    // instead.
    PreLoginFetch fetch = new PreLoginFetch(generation, playerId, getClientId());
    mPreLoginFetch = fetch;
    try
    {
      fetch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    catch (Throwable t)
    {
      if (mPreLoginFetch == fetch)
      {
        mPreLoginFetch = null;
      }
      Native.log("Unable to start GPGS auth-code fetch: " + t);
      scheduleAuthRetry(generation, playerId);
    }
  }

  private void scheduleAuthRetry(long generation, String playerId)
  {
    if (!isCurrentSession(generation, playerId) || mAuthRetryRunnable != null)
    {
      return;
    }
    // The delay uses the attempt count before it is incremented, so the first retry waits 2 s.
    long delayMs = Math.min(
        AUTH_RETRY_MAX_DELAY_MS,
        AUTH_RETRY_INITIAL_DELAY_MS << Math.min(mAuthRetryAttempt, 5));
    mAuthRetryAttempt = Math.min(mAuthRetryAttempt + 1, 5);
    Runnable retry = new Runnable()
    {
      @Override
      public void run()
      {
        // A retry that was cancelled or replaced does nothing; clearing the handle lets a later
        // refresh start work again. The fetch restarts only while the activity is started.
        if (mAuthRetryRunnable != this)
        {
          return;
        }
        mAuthRetryRunnable = null;
        boolean shouldRetry;
        synchronized (mLifecycleLock)
        {
          shouldRetry = mActivityStarted;
        }
        if (shouldRetry && isCurrentSession(generation, playerId))
        {
          startAuthCodeFetch(generation, playerId);
        }
      }
    };
    mAuthRetryRunnable = retry;
    mMainHandler.postDelayed(retry, delayMs);
  }

  /**
   * Stamps one unlock with its callback ID, player and generation.
   */
  private static final class AchievementRequest
  {
    final String achievementId;
    final long requestId;
    final String playerId;
    final long accountGeneration;

    AchievementRequest(
        String achievementId,
        long requestId,
        String playerId,
        long accountGeneration)
    {
      this.achievementId = achievementId;
      this.requestId = requestId;
      this.playerId = playerId;
      this.accountGeneration = accountGeneration;
    }
  }

  /**
   * Fetches the server auth code off the main thread; results are applied in onPostExecute on the
   * main thread only if the session it was started for is still current.
   */
  private class PreLoginFetch extends AsyncTask<Void, Void, String>
  {
    private final long mGeneration;
    private final String mPlayerId;
    private final String mClientId;

    PreLoginFetch(long generation, String playerId, String clientId)
    {
      mGeneration = generation;
      mPlayerId = playerId;
      mClientId = clientId;
    }

    @Override
    protected String doInBackground(Void... ignored)
    {
      GameHelper helper = mHelper;
      if (isCancelled()
          || !isExpectedSession(mGeneration, mPlayerId)
          || helper == null
          || !helper.isSignedIn())
      {
        return null;
      }
      try
      {
        // Rechecks the live player on this thread so a switch since scheduling yields no code.
        String currentPlayerId = Games.Players.getCurrentPlayerId(helper.getApiClient());
        if (!mPlayerId.equals(currentPlayerId))
        {
          return null;
        }
        // Blocks this background thread for up to 30 seconds.
        final Games.GetServerAuthCodeResult result =
            Games.getGamesServerAuthCode(helper.getApiClient(), mClientId)
                .await(AUTH_FETCH_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        if (isCancelled()
            || !isExpectedSession(mGeneration, mPlayerId)
            || result == null
            || result.getStatus() == null)
        {
          return null;
        }
        if (result.getStatus().isSuccess())
        {
          String authCode = result.getCode();
          return authCode != null && !authCode.isEmpty() ? authCode : null;
        }
        // Timeout and interruption return null, which leads to a backoff retry. Any other failure
        // returns a non-empty marker that onPostExecute stores as the code, so that session gets
        // no further retries.
        if (result.getStatus().getStatusCode() == CommonStatusCodes.TIMEOUT
            || result.getStatus().getStatusCode() == CommonStatusCodes.INTERRUPTED)
        {
          return null;
        }
        Native.log("GPGS auth failed");
        return "failed:" + Build.VERSION.RELEASE;
      }
      catch (Throwable t)
      {
        Native.log("Error getting GPGS auth code: " + t);
        return null;
      }
    }

    @Override
    protected void onPostExecute(String result)
    {
      // The handle is cleared first because scheduleAuthRetry and startAuthCodeFetch refuse to run
      // while it is set.
      if (mPreLoginFetch == this)
      {
        mPreLoginFetch = null;
      }
      if (!isCurrentSession(mGeneration, mPlayerId))
      {
        return;
      }
      if (result == null || result.isEmpty())
      {
        clearAuthCredential();
        scheduleAuthRetry(mGeneration, mPlayerId);
        return;
      }
      // A stored code resets the backoff count.
      mAuthRetryAttempt = 0;
      mAuthCodePlayerId = mPlayerId;
      mAuthCode = result;
    }

    /**
     * Both cancellation overloads clear the handle so new work can start.
     */
    @Override
    protected void onCancelled(String result)
    {
      if (mPreLoginFetch == this)
      {
        mPreLoginFetch = null;
      }
    }

    @Override
    protected void onCancelled()
    {
      if (mPreLoginFetch == this)
      {
        mPreLoginFetch = null;
      }
    }
  }

  /**
   * Logs the call, then starts the activity for a result; a null intent is skipped.
   */
  public static void safeStartActivityForResult(Activity activity, Intent intent, int requestCode) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
    if (intent == null) {
        return;
    } else {
        activity.startActivityForResult(intent, requestCode);
    }
  }
}
