/*
 * Forwards remote message events from the collaboration session to the collaboration bean, which
 * fires them on to its own listeners. Every other remote event type is dropped. The pending-event,
 * checkpoint and session-update callbacks do nothing, so the only state kept is the bean passed in
 * at construction.
 */
package com.melsanor.collaboration;

import com.melsanor.collaboration.event.RemoteEventListener;
import com.melsanor.core.CheckPoint;
import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.RemoteEvent;
import com.melsanor.core.RemoteMessageEvent;
import com.melsanor.core.RemoteStateEvent;

public class MessageListener implements RemoteEventListener
{
  private CollaborationBean bean = null;
  public MessageListener( CollaborationBean bean )
  {
    this.bean = bean;
  }
  private CollaborationBean getBean() { return bean; }
  @Override
  public void onRemoteEvent( RemoteEvent event )
  {
    // Any other event type fails this instanceof test and is ignored, and so does a null event.
    if ( event instanceof RemoteMessageEvent )
    {
      onMessageEvent( (RemoteMessageEvent)event );
    }
  }
  private void onMessageEvent( RemoteMessageEvent e )
  {
    // Passes the message event itself to the bean as the data for event code 4.
    getBean().fireEventWithData( 4,
                                 e );
  }

  private void onStateEvent( RemoteStateEvent e )
  {
  }
  /**
   * Method implement processPendingEvents() in RemoteEventListener interface.
   */
  @Override
  public void processPendingEvents()
  {
  }

  /**
   * Method implement processCheckPoint(CheckPoint checkPoint) in
   *   RemoteEventListener interface.<br>
   * @param checkPoint com.melsanor.core.CheckPoint.
   */
  @Override
  public void processCheckPoint(CheckPoint checkPoint)
  {
  }

  /**
   * Method implement onSessionUpdate(CollaborationSessionInfo sessionInfo) in
   *  RemoteEventListener interface.<br>
   * @param sessionInfo com.melsanor.core.CollaborationSessionInfo.
   */
  @Override
  public void onSessionUpdate(CollaborationSessionInfo sessionInfo)
  {
  }

}
