package com.melsanor.collaboration;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.collaboration.event.RemoteEventListener;
import com.melsanor.core.CheckPoint;
import com.melsanor.core.ClbBeanID;
import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.RemoteEvent;
import com.melsanor.core.RemoteMarkupEntitySpec;
import com.melsanor.core.RemoteMarkupEvent;
import com.melsanor.core.RemoteMessageEvent;
import com.melsanor.core.RemoteStateEvent;
import com.melsanor.core.User;
import com.melsanor.markupbean.FontSpec;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntityImpl;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.markupbean.Note3DSpec;
import com.melsanor.markupbean.NoteSpec;
import com.melsanor.markupbean.PointerSpec;
import com.melsanor.markupbean.Text3DSpec;
import com.melsanor.markupbean.TextSpec;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;

/**
*  Dispatches the remote events to proper functions according to the view lock state.
*  These handlers interpret notification event content and update the markup bean.
*  
*/
public class MarkupUpdater implements RemoteEventListener
{
  /**
  *  The collaboration bean whose markup is updated.
  */
  private CollaborationBean bean = null;
  /**
  *  Create a MarkupUpdater.
  *  @param cb a CollaborationBean
  */
  public MarkupUpdater(CollaborationBean cb)
  {
    bean = cb;
  }
  private CollaborationBean getBean() { return bean; }
  /**
  *  Dispatch remote event to proper function on locked and unlocked status.
  *  @param event a RemoteEvent
  */
  @Override
  public void onRemoteEvent( RemoteEvent event )
  {
    if ( event instanceof RemoteMarkupEvent )
    {
      // Markup events are applied at once only while the view is locked; otherwise they are queued
      // on the bean and applied later. The listener broadcast below runs in both cases.
      if ( bean.isViewLocked() )
        dispatchMarkupEvent( (RemoteMarkupEvent)event );
      else
        bean.queueRemoteEvent( event );
      // Dispatch the CollaborationEvent to listener who want it.
      bean.getClbEventBroadcaster().notifyListeners(
        new CollaborationEvent(16, this, event)
        );
    }
    else if ( event instanceof RemoteStateEvent )
    {
      dispatchStateEvent( (RemoteStateEvent)event );
    }
    else if ( event instanceof RemoteMessageEvent )
    {
      handleMessageEvent( (RemoteMessageEvent)event );
    }
  }
  /*
  * Dispatch the StateEvent.
  */
  public void dispatchStateEvent( RemoteStateEvent re )
  {
    switch ( re.getEvent() )
    {
      case 0:
        Messages.debugMsg("process USER_LOG_ON_SESSION in MarkupUpdater");
        onUserLogOn( re );
        break;
      case 14:
        Messages.debugMsg("process INVITE_USERS in MarkupUpdater");
        onInviteUsers( re );
        break;
      case 13:
        Messages.debugMsg("process SET_FILE in MarkupUpdater");
        onSetFile( re );
        break;
      case 15:
        setLayerColor( re );
        break;
    }

    // This runs for every state event, including codes no case matches. The active markup is
    // flagged as modified whenever a markup bean exists.
    MarkupBean bean = getMarkupBean();
    if ( bean != null )
      bean.getActiveMarkup().setModified( true );
  }

  private void handleMessageEvent( RemoteMessageEvent messageEvent )
  {
    MarkupBean bean = getMarkupBean();
    if ( bean != null )
      bean.getActiveMarkup().setModified( true );
  }

  /*
  * Searches layer list for the layer specified by source.  If found, sets the
  * layer color from the parameter.
  * @param re the RemoteStateEvent
  */
  private void setLayerColor( RemoteStateEvent re )
  {
    // let's search for the markup layer.
    MarkupLayer layer = findLayer( re.getSourceID() );
    if ( layer == null )
      return;
    Messages.debugMsg( 100, "Setting markup layer color for user "
                            + re.getSourceID() );
    // The parameter must be an Integer. It is converted with Util.winToJRGB before it becomes a
    // java.awt.Color.
    int layerColor = ((Integer) re.getParameter()).intValue();
    Color color = new Color( Util.winToJRGB( layerColor ) );
    layer.setColor( color );
  }
  /*
  * guarantee a layer exists for the new logged on user.
  * If not observer, and no layer exists, create one.
  * @param event the RemoteStateEvent
  */
  private void onUserLogOn( RemoteStateEvent event )
  {
    // The parameter is an Object array whose element at index 1 is the User who logged on.
    Object[] params = (Object[]) event.getParameter();
    User user = (User)params[1];

    User[] users = bean.getSessionInfo().getUsers();
    int i;
    for ( i = 0; i < users.length; i++ )
    {
      if ( user.equals( users[i] ) )
        break;
    }

    // Observers never get a layer, and a source ID that already has a layer does not get a second
    // one.
    if ( user.isObserver() == false &&
         findLayer( event.getSourceID() ) == null )
    {
      // let's create a new markup layer
      boolean userAdd = !user.equals( bean.getUser() );
      getMarkupBean().createMarkupLayer( userAdd,
                                         false
                                       ).setInformation(
                                      (PAN_LAYER)user.getUserData() );
      // let's fire the changes
      getMarkupBean().notifyMarkupChanged();
      getMarkupBean().repaint();
    }
  }

  private void onInviteUsers( RemoteStateEvent e )
  {
    User[] users = (User[]) e.getParameter();
    boolean changed = false;

    for( int i = 0; i < users.length; i++ )
    {
      // Skip observers, users that already have a layer, and users whose layer info carries the
      // color -1.
      if ( users[i].isObserver() == false
        && findLayer( users[i].getID().getID() ) == null
        && ((PAN_LAYER)users[i].getUserData()).getColor() != -1 )
      {
        // let's create a new markup layer
        boolean userAdd = !users[i].equals( bean.getUser() );
        getMarkupBean().createMarkupLayer( userAdd
                                         ).setInformation(
                                      (PAN_LAYER)users[i].getUserData() );
        changed = true;
      }
    }
    // Listeners are notified and the view repainted once, and only when at least one layer was
    // created.
    if ( changed )
    {
      // let's fire the changes
      getMarkupBean().notifyMarkupChanged();
      getMarkupBean().repaint();
    }
  }
  /*
  * Nothing to do when a file is set.
  * @param event the RemoteStateEvent
  */
  private void onSetFile( RemoteStateEvent event )
  {
  }


  /**
  *  Dispatch the event by the id.
  *  @param re a RemoteMarkupEvent
  */
  public void dispatchMarkupEvent( RemoteMarkupEvent re )
  {
    switch ( re.getEvent() )
    {
      case 17:
        Messages.debugMsg("process ONMARKUPOPENED event");
        onMarkupOpened( re );
        break;
      case 19:
        Messages.debugMsg("process ONMARKUPDELETEALL event");
        onMarkupDeleteAll( re );
        break;
      case 23:
        Messages.debugMsg("process ONMARKUPINFO event");
        onMarkupInfo( re );
        break;
      case 22:
        Messages.debugMsg("process ONENTITYCHANGED event");
        onEntityChanged(re);
        break;
      case 3:
        Messages.debugMsg("process ONENTITYADDED event");
        onEntityAdded(re);
        break;
      case 5:
        Messages.debugMsg("process ONENTITYREMOVED event");
        onEntityRemoved(re);
        break;
      case 4:
        Messages.debugMsg("process ONSELECTIONCHANGED event");
        onSelectionChanged( re );
        break;
      case 2:
        Messages.debugMsg("process ONFIRED event");
        onFired(re);
        break;
      default:
      Messages.debugMsg("This RemoteMarkupEvent is ignored");
      break;
    }
  }
  public MarkupBean getMarkupBean()
  {
    return bean.getMarkupBean2();
  }

  private void onFired( RemoteMarkupEvent re )
  {
    long fireTime = ((Long)re.getParameter()).longValue();
    long channel = re.getSourceID();
  }
  private void onEntityAdded( RemoteMarkupEvent re )
  {
    long channel = re.getSourceID();

    MarkupEntity ent = createEntityAt( (RemoteMarkupEntitySpec)re.getParameter(),
                                channel );
    // A note shows its tooltip right after it is added.
    if ( ent != null && ent instanceof MarkupEntityImpl )
    {
      getMarkupBean().repaint();
        // we want notes to show as soon as they're added.
        if ( ((MarkupEntityImpl)ent).getFullEntitySpec() instanceof NoteSpec )
          getMarkupBean().showToolTipWindow(ent);
    }
  }
  private void onSelectionChanged( RemoteMarkupEvent re )
  {
    // a null parameter clears the selection.
    Long entityIDL = (Long)re.getParameter();
    // A null parameter clears the selection. Otherwise the entity is looked up by id on the source
    // channel.
    if ( entityIDL == null )
    {
      getMarkupBean().selectionClear();
    }
    else
    {
      long entityID = entityIDL.longValue();
      long channel = re.getSourceID();
      getMarkupBean().selectionSetEntity(
                  findEntity( entityID, channel ), true );
    }
  }
  private void onEntityRemoved( RemoteMarkupEvent re )
  {
    long entityID;
    long channel;

    // check and see if the entity exists on the layer
    entityID = ((RemoteMarkupEntitySpec)re.getParameter()).getEntityID();
    channel = re.getSourceID();
    MarkupEntity ent = findEntity( entityID, channel );
    // An id not found on the source layer is only logged, so a repeated removal has no effect.
    if ( ent == null )
    {
      Messages.debugMsg( "No entity whose id is " + entityID );
      return;
    }

    // remove from markup bean.
      if ( ((MarkupEntityImpl)ent).getFullEntitySpec() instanceof NoteSpec )
        getMarkupBean().unshowToolTipWindow( ent );
    getMarkupBean().removeMarkupEntity( ent );
  }
  private void onMarkupDeleteAll( RemoteMarkupEvent re )
  {
    // find the layer of the source
    MarkupLayer layer = findLayer( re.getSourceID() );
    // just get rid of the entities....remove them from the layer.
    getMarkupBean().removeMarkupEntities( layer );
  }
  /**
  *  Process markup entity changed remote event.
  *  If the entity already exists, it is replaced.
  *  @param re needs to be of type RemoteMarkupEntitySpec
  */
  private void onEntityChanged( RemoteMarkupEvent re )
  {
    long channel;
    long entityID;
    MarkupEntity ent = null;
    MarkupEntity newEnt = null;

    RemoteMarkupEntitySpec rEntitySpec = (RemoteMarkupEntitySpec) re.getParameter();
    entityID = rEntitySpec.getEntityID();
    channel = re.getSourceID();
    // The spec is wired to the source channel's layer before any pointer check or lookup.
    MarkupEntitySpec eSpec = toEntitySpec( rEntitySpec, findLayer( channel ) );
    // check to see if user exists.
    if ( eSpec instanceof PointerSpec )
    {
      User[] users = bean.getSessionInfo().getUsers();
      User user = null;
      for ( int i = 0; i < users.length; i++ )
      {
        if ( users[i].getID().getID() == channel )
        {
          user = users[i];
          break;
        }
      }
      if ( user == null ||
           user.isLoggedOn() == false )
      {
        return; // user no longer logged on.
      }
    }
    ent = findEntity( entityID, channel );
    newEnt = getMarkupBean().createMarkupEntity( eSpec );
    // The new entity takes the remote entity id so that later change, remove and selection events
    // can find it by id.
    if ( newEnt != null && newEnt instanceof MarkupEntityImpl )
    {
      ((MarkupEntityImpl)newEnt).setEntityID( entityID );
      // set name here because it is not set by createMarkupEntity
      User user = bean.getUserInSession( channel );
      if ( user != null )
        setAuthorNameRecursively( newEnt, user.getName() );
      // replace the entity if it already exists, otherwise add it.
      if ( ent != null )
      {
        // An open note tooltip belongs to the old entity, so it is closed before the swap.
        if ( eSpec instanceof NoteSpec )
        {
          getMarkupBean().unshowToolTipWindow( ent );
        }
        getMarkupBean().exchangeMarkupEntity( ent, newEnt );
      }
      else
        getMarkupBean().addMarkupEntity( (MarkupEntityImpl)newEnt,
                                         rEntitySpec.getPosition() );
      getMarkupBean().repaint();
    }
  }
  /*
  * When a markup is opened, let's hook up everything.
  * @param re the RemoteMarkupEvent
  */
  private void onMarkupOpened( RemoteMarkupEvent re )
  {
    // clear out the previous markup state.
    bean.refreshMarkup();

    Hashtable ht = (Hashtable) re.getParameter();
    if ( ht == null )
      return;

    // need to get all entites, and add them and associate to entities to the
    // correct permanent layer.

    Enumeration keys = ht.keys();

    while ( keys.hasMoreElements() )
    {
      Object key = keys.nextElement();
      PAN_LAYER info = (PAN_LAYER) key;
      MarkupLayer layer = findLayer( info.getID() );
      // Table keys are PAN_LAYER objects. Entities for a layer that does not exist locally are
      // skipped.
      if ( layer == null )
        continue;

      RemoteMarkupEntitySpec[] list =
          (RemoteMarkupEntitySpec[]) ht.get( info );

      // keep new entity ids of this user above the ids already used.
      if ( info.getID() == bean.getUser().getID().getID() )
      {
        // Keep this user's new entity ids above every id already loaded. With a current minimum of
        // 5 and loaded ids 3, 7 and 12, the minimum becomes 13. With a minimum of 20 and ids 3 and
        // 7, it still moves to 21.
        long maxID = MarkupEntityImpl.getMinEntityID();
        for ( int i = 0; i < list.length; i++ )
        {
          if ( list[i].getEntityID() > maxID )
            maxID = list[i].getEntityID();
        }
        MarkupEntityImpl.setMinEntityID( maxID + 1);
      }
      // end setting mins
      if ( list != null )
      {
        for ( int i = 0; i < list.length; i++ )
        {
          MarkupEntityImpl ent = (MarkupEntityImpl) createEntityAt( list[i],
                                                          info.getID() );
          // The author name stored with the remote entity overrides the session user name that
          // createEntityAt set. It applies to the top-level entity only, not its children.
          if ( ent != null )
            ent.setAuthorName( list[i].getAuthorName() );
        }
      }
    }

    MarkupBean bean = getMarkupBean();
    // The entities added while loading must not be undoable, so the undo stack is reset only after
    // all of them are in place.
    bean.clearUndoStack();  // no undo data now.
    bean.repaint();
  }
  /*
  * Sets the markup information of the active markup.
  * @param re the RemoteMarkupEvent
  */
  private void onMarkupInfo( RemoteMarkupEvent re )
  {
    MarkupBean bean = getMarkupBean();

    String[] infoSpec = ( String[] ) re.getParameter();
    bean.getActiveMarkup().setMarkupInformation( infoSpec );
  }
  /**
  * finds an entity on the specified channel.
  * @param id the id of the entity
  * @param channel the channel it's on
  * @return the entity, if it exists.
  */
  private MarkupEntity findEntity( long id, long channel )
  {
    MarkupLayer layer = findLayer( channel );
    return findEntityInLayer( id, layer );
  }
  private MarkupEntity findEntityInLayer( long id, MarkupLayer layer )
  {
    // The layer must not be null. Every entity on it is cast to MarkupEntityImpl, and null is
    // returned when no id matches.
    MarkupEntity[] entities = layer.getEntities();
    MarkupEntity ent = null;
    for ( int i = 0; i < entities.length; i++ )
    {
      if ( ((MarkupEntityImpl)entities[i]).getEntityID() == id )
      {
        ent = entities[i];
        break;
      }
    }
    return ent;
  }
  private MarkupLayer findLayer( long channel )
  {
    // Only the first markup's layers are searched. Null is returned when no layer's information ID
    // equals the channel.
    MarkupLayer[] layers = getMarkupBean().getMarkups()[0].getLayers();
    MarkupLayer layer = null;
    for( int i = 0; i < layers.length; i++ )
    {
      if ( layers[i].getInformation().getID() == channel )
      {
        layer = layers[i];
        break;
      }
    }
    return layer;
  }
  private MarkupEntity createEntityAt( RemoteMarkupEntitySpec rms, long channel )
  {
    MarkupEntity ent;
    MarkupEntity newEnt;

    newEnt = createEntityFromSpec( rms, findLayer( channel ) );
    if ( newEnt != null && newEnt instanceof MarkupEntityImpl )
    {
      MarkupEntityImpl impl = (MarkupEntityImpl)newEnt;
      // set name here because it is not set by createMarkupEntity
      User user = bean.getUserInSession( channel );
      // This session user name replaces the author name createEntityFromSpec copied from the
      // remote spec, and it also reaches the children.
      if ( user != null )
        setAuthorNameRecursively( impl, user.getName() );
      // end set name
      impl.setEntityID( rms.getEntityID() );
      // The lookup is by remote id on the source channel. A match is exchanged, after closing any
      // tooltip it shows, so a repeated add does not create a duplicate.
      ent = findEntity( rms.getEntityID(), channel );
      if ( ent != null )
      {
        getMarkupBean().unshowToolTipWindow( ent );
        getMarkupBean().exchangeMarkupEntity( ent, impl );
      }
      else
        getMarkupBean().addMarkupEntity( impl,
                                         rms.getPosition() );
    }
    return newEnt;
  }
  private MarkupEntity createEntityFromSpec( RemoteMarkupEntitySpec rms,
                                             MarkupLayer layer )
  {
    MarkupEntityImpl newEnt;
    MarkupEntitySpec eSpec = toEntitySpec( rms, layer );

    // check to see if user exists on pointers.
    if ( eSpec instanceof PointerSpec )
    {
      User[] users = bean.getSessionInfo().getUsers();
      User user = null;
      for ( int i = 0; i < users.length; i++ )
      {
        if ( users[i].getID().getID() == layer.getInformation().getID() )
        {
          user = users[i];
          break;
        }
      }
      // The pointer's owner is found by the layer's ID. A logged-off or absent owner yields null,
      // and the caller then adds nothing.
      if ( user == null ||
           user.isLoggedOn() == false )
      {
        return null;  // user no longer logged on.
      }
    }

    newEnt = (MarkupEntityImpl)getMarkupBean().createMarkupEntity( eSpec );
    if ( newEnt != null )
    {
      //  Add a session info to allow time stamp generation.
      newEnt.setSessionInfo( rms.getSessionInfo() );
      newEnt.setAuthorName( rms.getAuthorName() );
      newEnt.setModificationDate( rms.getModificationDate() );
    }
    return newEnt;
  }

  private MarkupEntitySpec toEntitySpec( RemoteMarkupEntitySpec rEntitySpec,
                                         MarkupLayer layer )
  {
    long entityID = rEntitySpec.getEntityID();
    long parentEntityID = rEntitySpec.getParentID();
    RemoteMarkupEntitySpec[] childrenRSpec =
        (RemoteMarkupEntitySpec[]) rEntitySpec.getChildSpec();

    byte[] entitySpecBytes = (byte[]) rEntitySpec.getMarkupEntitySpec();
    // The entity spec arrives as serialized bytes. The font spec is optional and stays null when
    // no bytes were sent.
    MarkupEntitySpec eSpec = (MarkupEntitySpec) Util.bytesToObject( entitySpecBytes );

    FontSpec fSpec = null;
    byte[] fontSpecBytes = (byte[]) rEntitySpec.getFontSpec();
    if ( fontSpecBytes != null )
      fSpec = (FontSpec) Util.bytesToObject( fontSpecBytes );

    initEntitySpec( eSpec,
                    parentEntityID,
                    childrenRSpec,
                    layer,
                    fSpec );
    return eSpec;
  }

  /**
  * Set the parent and layer of the entitySpec.
  * @param eSpec a MarkupEntitySpec
  * @param parentEntityID the id of the parent entity in the layer
  * @param childrenRSpec the RemoteMarkupEntitySpec of the children.
  * @param layer the MarkupLayer
  * @param fSpec the FontSpec, or null
  */
  private void initEntitySpec(
      MarkupEntitySpec eSpec,
      long parentEntityID,
      RemoteMarkupEntitySpec[] childrenRSpec,
      MarkupLayer layer,
      FontSpec fSpec )
  {
    Markup[] markups = getMarkupBean().getMarkups();
    eSpec.setMarkup( markups[0] );
    eSpec.setMarkupBean( getMarkupBean() );
    eSpec.setMarkupLayer( layer );
    if ( fSpec != null )
      eSpec.setFont( fSpec.getFont() );

    // set parent.
    if ( parentEntityID != -1 )
    {
      MarkupEntity parent = findEntityInLayer( parentEntityID, layer );
      eSpec.setParent( parent );
    }

    // set children.
    if ( childrenRSpec != null )
    {
      // Child specs are converted recursively through toEntitySpec, so every child is wired to the
      // same markup, bean and layer.
      MarkupEntity[] children = new MarkupEntity[ childrenRSpec.length ];
      for ( int i = 0; i < childrenRSpec.length; i++ )
      {
        // Create the children spec
        MarkupEntitySpec childSpec = toEntitySpec( childrenRSpec[i], layer );
        children[i] = getMarkupBean().createMarkupEntity( childSpec );
      }
      eSpec.setChildren( children );
    }
    // the 3D specs hold nested specs that need the markup layer too.
    if ( eSpec instanceof Text3DSpec )
    {
      TextSpec textSpec = ( (Text3DSpec)eSpec).getTextSpec();
      textSpec.setMarkup( markups[0] );
      textSpec.setMarkupBean( getMarkupBean() );
      textSpec.setMarkupLayer( layer );
    }
    if ( eSpec instanceof Note3DSpec )
    {
      NoteSpec noteSpec = ((Note3DSpec)eSpec).getNoteSpec();
      noteSpec.setMarkup( markups[0] );
      noteSpec.setMarkupBean( getMarkupBean() );
      noteSpec.setMarkupLayer( layer );
    }
  }

  private void setAuthorNameRecursively( MarkupEntity ent,
                                         String name )
  {
    // Recursion stops at an entity that is not a MarkupEntityImpl, or when there is no name to
    // set.
    if ( ent instanceof MarkupEntityImpl == false || name == null )
      return;

    MarkupEntityImpl imp = (MarkupEntityImpl) ent;
    //  Set the author name.
    imp.setAuthorName( name );
    //  Recurse through all children.
    MarkupEntity[] children = imp.getEntitySpec().getChildren();
    if ( children != null )
    {
      for ( int i = 0; i < children.length; i++ )
        setAuthorNameRecursively( children[i], name );
    }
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
    CollaborationBean bean = getBean();
    ClbBeanID id = bean.getClbBeanID();

    // Handle all of the session events.
    RemoteEvent[] sessionEvents = sessionInfo.getCheckPoint().getSessionRemoteEvents();
    if (sessionEvents != null)
    for (int icount=0; icount<sessionEvents.length; icount++)
    {
      onRemoteEvent(sessionEvents[icount]);
    }

    // Remove the entities of all markup layers that do not belong to this client.
    long userID = bean.getUser().getID().getID();
    MarkupLayer[] layers = getMarkupBean().getMarkups()[0].getLayers();
    for (int icount=0; icount<layers.length; icount++)
    {
      if (layers[icount].getInformation().getID() != userID)
        getMarkupBean().removeMarkupEntities(layers[icount]);
    }

    // Now process the markup events for the given bean.
    RemoteEvent[] markupEvents = sessionInfo.getCheckPoint().getRemoteMarkupEvents(id);
    if ( markupEvents != null )
    for (int icount=0; icount<markupEvents.length; icount++)
    {
      // Be sure not to process this client's own layer.
      if (markupEvents[icount].getSourceID() != userID)
        onRemoteEvent(markupEvents[icount]);
    }
  }
}
