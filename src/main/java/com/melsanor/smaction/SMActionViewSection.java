/*
 * Drives a seven-choice menu and an optional dialog that cut 3D entities with a section plane.
 * Menu choices and model, file and view events resolve the target entities from the controller's
 * selector, falling back to the root entity. They then find the first entity in those trees that
 * carries a SectioningOptions attribute, and applySectioning loads that into the shared
 * sectioningOptions field. Edits change that field or options retrieved from VueSectioning and
 * write them back through storeSectioning, and setupMenu derives checkmarks and enablement from
 * the found entity's options. The dialog is created lazily; while it shows, its settings are
 * merged into reloaded options, the display sub-choices are disabled, and its plane is kept as a
 * user attribute on the controller's entity attributes.
 */
package com.melsanor.smaction;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue3d.SectioningOptions;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.jvue3d.VueSectioning;
import com.melsanor.smaction.dialogs.SMVueSectionDialog;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vueframe.CompareFrame;

import java.awt.Graphics;

public class SMActionViewSection extends VueActionMultiMenu
{
    /**
     * Options the menu and dialog currently act on; replaced by applySectioning and
     * storeSectioning, and set to null when the dialog closes on a 3D page. It is null whenever
     * nothing in the target trees is sectioned.
     */
    protected SectioningOptions sectioningOptions;

    /**
     * Created on first use by displaySectionDialog and cleared in onDialogClosing; a non-null
     * value alone does not mean it is visible, which is why isDialogShowing checks both.
     */
    private SMVueSectionDialog dialog;
    
    // ------------------------------------------
    // Section menu
    // ------------------------------------------
    private static final String[] sectionKeys = {
                                                 "SMVIEW_SECTION_DEFINE", 
                                                 "SMVIEW_SECTION_ENABLE", 
                                                 "SMVIEW_SECTION_REMOVE", 
                                                 "SMVIEW_SECTION_INVERT", 
                                                 "SMVIEW_SECTION_BOTH", 
                                                 "SMVIEW_SECTION_EDGES", 
                                                 "SMVIEW_SECTION_SECTION"};

    /**
     * Labels pair by position with sectionKeys and with the choice constants below, so all three
     * must keep the same order.
     */
    private static final String[] sectionLabels = {"Define", "Enable", "Remove", "Invert", "Both", "Edges", "Section"};

    /**
     * Indices into sectionKeys and sectionLabels; choiceAction switches on these values.
     */
    public static final int choiceDefine = 0;
    public static final int choiceEnable = 1;
    public static final int choiceRemove = 2;
    public static final int choiceInvert = 3;
    public static final int choiceBoth = 4;
    public static final int choiceEdges = 5;
    public static final int choiceSection = 6;

    // ------------------------------------------
    // Constructor
    // ------------------------------------------
     public SMActionViewSection() 
     {
         // The key and label arrays define the menu entries, whose positions are the choice
         // constants.
         super(null, null, null, sectionKeys, sectionLabels);

         // Every choice except Remove becomes a checkbox that can carry a checkmark; Remove stays
         // a plain command.
         setCheckbox(choiceDefine,  true);
         setCheckbox(choiceSection, true);

         setCheckbox(choiceEnable, true);
         setCheckbox(choiceInvert, true);
         setCheckbox(choiceBoth, true);
         setCheckbox(choiceEdges, true);

         // Subscribes to view, model and collaboration events; onViewEvent and onModelEvent below
         // handle the first two kinds.
         setViewListener(true);
         setModelListener(true);
         setCollaborationEventListener(true);
     }

    // ------------------------------------------
    // Access to the sectioning
    // ------------------------------------------

    /**
     * Retrieve the sectioning options of the selected entities
     *
     */
    protected void applySectioning()
    {
       // With no selection, the controller's root entity becomes the only candidate, the same
       // fallback getTargetEntities uses.
       VueEntity[] selected = getController3D().getSelector().get();
       if (selected == null)
       {
           selected = new VueEntity[] {getController3D().getVueEntity()};
       }

       // While the dialog shows, options come from VueSectioning for the selection and the
       // dialog's front, back, edges, plane normal, plane origin and shaded-section values are
       // copied onto them, so changing selection keeps the user's dialog settings.
       if (isDialogShowing())
       {
           // Keep the dialog up-to-date with the condition of the viewing selection
           SectioningOptions sectioningOpts =
               getVueSectioning().getSectioning(selected);

           // Copy over the options from the section dialog
           if (sectioningOptions != null)
           {
               sectioningOpts.setOptionShowFront(sectioningOptions.getOptionShowFront());
               sectioningOpts.setOptionShowBack(sectioningOptions.getOptionShowBack());
               sectioningOpts.setOptionShowEdges(sectioningOptions.getOptionShowEdges());

               sectioningOpts.setPlaneNormal(sectioningOptions.getPlaneNormal(null));
               sectioningOpts.setPlaneOrigin(sectioningOptions.getPlaneOrigin(null));
               
               sectioningOpts.setOptionShowShadedSection(sectioningOptions.getOptionShowShadedSection());
           }

           // Only the field is replaced here; nothing reaches the model until updateSectioning or
           // storeSectioning runs.
           setSectioningOptions(sectioningOpts);

           boolean showShadedSection = sectioningOpts.getOptionShowShadedSection();
           // The dialog's shaded-section setting is refreshed from the merged options so both
           // agree.
           getDialog().setOptionShowShadedSection(showShadedSection);
       }
       else
       {
           // Without the dialog the field becomes null when no entity in the selection trees is
           // sectioned; enableSectioning and the event handlers test for that before acting.
           SectioningOptions sectioningOpts = getSectioning(selected);
           setSectioningOptions(sectioningOpts);
       }
    }

    /**
     * Find the sectioning object from a VueEntity
     *
     */
    public SectioningOptions getSectioning(VueEntity[] entities)
    {

       // Each entity's subtree is searched depth-first and the first sectioned entity wins; a null
       // array or no match gives null.
       VueEntity entity = findSectionedEntity(entities);

       if (entity == null) return null;
       return getSectioningOf(entity);
    }

    public SectioningOptions getSectioningOptions()
    {
        return sectioningOptions;
    }

    /**
     * Store the current sectioning options in the model
     */
    public void updateSectioning()
    {
        // Passes false, so the create-section flag ends up true only while the dialog is showing.
        refreshSectioning(false);
    }

    //------------------------------------------
    // 
    //------------------------------------------
    
    private void refreshSectioning(boolean makeSectionVisible)
    {
        // The plane attribute is refreshed first, and only while the dialog shows, so the stored
        // plane matches the options about to be stored.
        updateDisplayedPlane();

        SectioningOptions opts = sectioningOptions;

        storeSectioning(opts, makeSectionVisible);
    }    

    //------------------------------------------
    // Mid level Section operations
    //------------------------------------------
    private void storeSectioning(SectioningOptions opts, boolean makeSectionVisible)
    {
       // The field is replaced even with null; a null argument writes nothing to the model.
       sectioningOptions = opts;
       // The create-section flag is true if the caller forces visibility or the dialog shows; for
       // example updateSectioning without a dialog gives false, while the menu edits pass true.
       if (sectioningOptions != null)
       {
           // Update the section options to reflect what has been
           // shown to the user
           opts.setOptionCreateSection(makeSectionVisible || isDialogShowing());

           // Store the sectioning options in the model
           getVueSectioning().setSectioning(sectioningOptions);
       }
    }
    /**
     * Set the options that are used by the dialog
     *
     * @param opts SectioningOptions
     */
    protected void setSectioningOptions(SectioningOptions opts)
    {
        // Plain assignment: no model write and no dialog refresh.
        sectioningOptions = opts;
    }

    public void export()
    {
    }

    //---------------------------------------------
    // Display the dialog
    //---------------------------------------------

    /**
     * Get the dialog
     *
     */
    protected SMVueSectionDialog getDialog()
    {
        return dialog;
    }

    /**
     * A non-null dialog is registered with addDialogListener; null only clears the field.
     */
    protected void setDialog(SMVueSectionDialog d)
    {
        this.dialog = d;
        
        if (d != null)
        {
            addDialogListener(d);
        }
    }

    /**
     * Display the dialog for interactive editing
     *
     */
    public void displaySectionDialog()
    {
        // The first call builds the dialog and loads its saved configuration; later calls reuse it
        // until onDialogClosing drops it.
        if (getDialog() == null)
        {
            setDialog(new SMVueSectionDialog(this.getFrame(), this)); 
            getDialog().readConfiguration();
        }

        // The dialog is made visible before applySectioning because applySectioning merges dialog
        // values only when isDialogShowing is true; reversing the order would take the no-dialog
        // path.
        getDialog().setVisible(true);

        this.applySectioning();

        // The dialog is then filled from the resulting options, and setupMenu checks Define and
        // Section and disables the display choices while the dialog shows.
        getDialog().setupDialog(getSectioningOptions(), true);

        this.setupMenu();
    }

    /**
     * Remove the dialog from view
     *
     */
    private void closeDialog()
    {
        // Only asks the dialog to close; saving its configuration and dropping the reference
        // happen in onDialogClosing.
        SMVueSectionDialog d = this.getDialog();
        if (d != null)
           d.close();
    }

    @Override
    protected void onDialogClosing()
    {
        SMVueSectionDialog d = this.getDialog();
        if (d != null)
        {
            // Configuration is saved and snapping turned off before the reference is dropped.
            d.saveConfiguration();
            d.enableSnapping(false);
            // Clearing the dialog first makes storePlane find no dialog, so the stored plane is
            // marked as not shown.
            this.setDialog((SMVueSectionDialog) null);

            if (this.getPerformer() != null && this.getPerformer().is3dPage())
            {
                    // On a 3D page the plane is stored and the field cleared, so the next
                    // applySectioning reloads options from the model.
                    this.storePlane(sectioningOptions);
                    sectioningOptions = null;
            }
        }
        // Runs even when no dialog existed, refreshing the checkmarks for Define and Section.
        this.setupMenu();
    }

     /**
      * Public entry to close the dialog without exposing it.
      */
     public void clearSectionDialog()
     {
                 this.closeDialog();
     }

    private void storePlane(SectioningOptions opts)
    {
        SMVueSectionDialog dialog = getDialog();
        // With no dialog the show-plane flag is false.
        boolean isPlaneDisplayed = (dialog == null) ? false : dialog.isPlaneDisplayed();
        
        if (opts != null)
        {
            opts.setOptionShowPlane(isPlaneDisplayed);
        }
        
        Vue3DController ctrl3d = getController3D();
        VueEntityAttributes vea = ctrl3d.getEntityAttributes(null);
        if (vea != null)
        {
            // The options, or null, are attached as the section-plane user attribute of the entity
            // attributes that the controller returns for a null argument.
            vea.setUserAttribute(VueModelAttributes.ATTRIB_SECTION_PLANE, opts);
        }
    }
    
    public void updateDisplayedPlane()
    {
        // No-op unless the dialog is visible.
        if (isDialogShowing())
        {
            // Update the sectioning plane
            storePlane(sectioningOptions);
        }
    }
    
    //------------------------------------------
    // Find a sectioned entity within the selection
    //------------------------------------------
    private VueEntity findSectionedEntity(VueEntity[] entities)
    {
       // The loop condition also guards a null array, which returns null.
       for(int i=0; entities!=null && i<entities.length; i++)
       {
          VueEntity entity = findSectionedEntityTree(entities[i]);
          if (entity != null) return entity;
       }

       return null;
    }

    /**
     * Preorder search: the entity is checked before its children, and children in array order.
     * Example: if root's first child is unsectioned but has a sectioned child, and root's second
     * child is sectioned, the first child's descendant is returned.
     */
    private VueEntity findSectionedEntityTree(VueEntity entity)
    {
       // Traverse depth-first

       // Check the entity itself
       if (getSectioningOf(entity) != null)
       {
          return entity;
       }

       // Else check its children
       int nChilds = entity.getChildCount();
       // getChildren is only requested when the count is positive.
       if (nChilds > 0)
       {
          VueEntity[] vchilds = entity.getChildren();

          for(int i=0; i<vchilds.length; i++)
          {
             VueEntity selected = findSectionedEntityTree(vchilds[i]);
             if (selected != null) return selected;
          }
       }

       return null;
    }

    /**
     * Check if the current selection includes sectioning or not. The sectioning menu needs to
     * know where to place the checkmarks!
     *
     */
    public boolean hasSection()
    {
       // Uses getTargetEntities, so a null selection falls back to the root entity.
       return (findSectionedEntity(getTargetEntities()) != null);
    }
    //------------------------------------------

    //------------------------------------------
    // Menu setup
    //------------------------------------------

    /** Check menu when selection changes
     */
    public void setupMenu()
    {
       // find sectioning entity
       VueEntity entity = findSectionedEntity(getTargetEntities());
       // Set the top level choices
       if (entity == null)
       {
           // With nothing sectioned, Enable, Remove and the display choices are disabled, while
           // Define and Section stay enabled.
           setPrimaryChoices(false);
           setSectionChoicesEnabled(false);
       }
       else
       {
          // Enable's checkmark follows the found entity's enabled state.
          setPrimaryChoices(true);
          // Get the sectioning options of the entity
          SectioningOptions opts = getSectioningOf(entity);
          // Set the Enable submenu item
          setChoice(choiceEnable, (opts == null) ? false : opts.isEnabled());
          // Set the checkboxes in the submenu
          if (this.isDialogShowing())
          {
              // While the dialog shows, the display choices are disabled and their checkmarks left
              // as they were.
              setSectionChoicesEnabled(false);
          }
          else
          {
              setSectionChoicesEnabled(true);
              // Maps the three flags to checkmarks. Front and back with edges checks Both. Exactly
              // one side with edges checks Invert only if the side is back. Edges alone checks
              // Edges. Any other mix, such as front only without edges, clears all three.
              boolean front = opts.getOptionShowFront();
              boolean back  = opts.getOptionShowBack();
              boolean edges = opts.getOptionShowEdges();

              if (!(front || back || edges))
              {
                  setChoice(choiceBoth, false);
                  setChoice(choiceInvert, false);
                  setChoice(choiceEdges, false);
              }
              else if (front && back && edges)
              {
                  setChoice(choiceBoth, true);
                  setChoice(choiceInvert, false);
                  setChoice(choiceEdges, false);
              }
              else if ((front ^ back) && edges)
              {
                  setChoice(choiceInvert, back);
                  setChoice(choiceBoth, false);
                  setChoice(choiceEdges, false);
              }
              else if (edges)
              {
                  setChoice(choiceBoth, false);
                  setChoice(choiceInvert, false);
                  setChoice(choiceEdges, true);
              }
              else
              {
                  setChoice(choiceBoth, false);
                  setChoice(choiceInvert, false);
                  setChoice(choiceEdges, false);
              }
          }
       }

       // The override below applies the walkthrough check last.
       setEnabledByCurrentState();
    }

    // -- override parent --
    @Override
    protected void setEnabledByCurrentState()
    {
        // If we're in walkthrough, sectioning will be disabled
        boolean noWalk = !getController3D().getCamera().isWalkthrough();
        
       // In walkthrough the whole action is disabled via setEnabled(false) instead of the
       // superclass rules.
       if (noWalk)
            super.setEnabledByCurrentState();
        else
            setEnabled(false);
    }

    /**
     * Define and Section are checked exactly when the dialog shows, and stay enabled so the dialog
     * can always be opened or closed; Enable and Remove follow the argument.
     */
    private void setPrimaryChoices(boolean enabled)
    {
        // Dialog icon needs to be on at all times
        setChoice(choiceDefine, isDialogShowing());
        setChoice (choiceSection, isDialogShowing());
        setEnabledChoice(choiceDefine, true);
        setEnabledChoice(choiceSection, true);

        // However, enablement is dependent on the selection
        setEnabledChoice(choiceEnable, enabled);
        setEnabledChoice(choiceRemove, enabled);
    }
    
    /**
     * Touches only the three display choices.
     */
    private void setSectionChoicesEnabled(boolean enabled)
    {
        setEnabledChoice(choiceInvert, enabled);
        setEnabledChoice(choiceBoth, enabled);
        setEnabledChoice(choiceEdges, enabled);
    }

    //---------------------------------------------
    // High level Section actions
    //---------------------------------------------

    public void sectionRemove(VueEntity[] entities)
    {
        VueSectioning vs = getVueSectioning();

        // Sectioning is cleared in the model for the given entities, then the field is reloaded
        // (null if nothing stays sectioned) and the plane refreshed.
        vs.clearSectioning(entities);

        // Retrieve the sectioning options from the model to set the state of the dialog
        this.applySectioning();
        this.updateDisplayedPlane();
    }


    /**
     * Enable or disable the sectioning
     * @param enable boolean
     */
    private void enableSectioning(boolean enable)
    {
        // Reloads from the current selection first, so it acts on the first sectioned entity
        // found, not on any entity array the caller holds; it does nothing if none is found.
        this.applySectioning();
        
        if (sectioningOptions != null)
        {
            sectioningOptions.enable(enable);
            setChoice(choiceEnable, enable);
            // Writes without forcing visibility.
            updateSectioning();
        }
    }
    
    /**
     * Enable or disable sectioning for a set of VueEntity
     * @param enable boolean
     */
    private void setSectioningEnabled(VueEntity[] entities, boolean enable)
    {
        VueSectioning vs = getVueSectioning();

        // The checkmark is set before the loop. Each retrieved option is enabled or disabled and
        // stored with visibility forced; because storeSectioning replaces the field, the field
        // ends holding the last array element.
        SectioningOptions[] options = vs.retrieveSectioning(entities);
        
        setChoice(choiceEnable, enable);

        for(int i=0; i<options.length; i++)
        {
            SectioningOptions opt = options[i];

            opt.enable(enable);
            storeSectioning(opt, true);
        }        
    }

    //---------------------------------------------
    // Mid level Section operations
    //---------------------------------------------

    private void showFrontOnly(VueEntity[] entities)
    {
        // Sectioning is enabled and stored first, then every retrieved option is set to front with
        // edges and no back, and stored forced visible.
        enableSectioning(true);

        VueSectioning vs = getVueSectioning();
        
        SectioningOptions[] options = vs.retrieveSectioning(entities);

        for(int i=0; i<options.length; i++)
        {
            SectioningOptions opt = options[i];
            opt.setOptionShowFront(true);
            opt.setOptionShowBack(false);
            opt.setOptionShowEdges(true);
            
            storeSectioning(opt, true);            
        }
    }

    private void invertSection(VueEntity[] entities)
    {
        enableSectioning(true);

        VueSectioning vs = getVueSectioning();
        
        SectioningOptions[] options = vs.retrieveSectioning(entities);

        for(int i=0; i<options.length; i++)
        {
            SectioningOptions opts = options[i];
            
            boolean oldFront = opts.getOptionShowFront();
            boolean oldBack  = opts.getOptionShowBack();
            // Equal sides, both shown or both hidden, are first reset to front with edges so the
            // toggle below yields back only. Example: front=true, back=true gives front=true,
            // back=false, then front=false, back=true. Unequal sides are simply swapped and keep
            // their edges flag.
            if (oldFront == oldBack)
            {
                opts.setOptionShowFront(true);
                opts.setOptionShowBack(false);
                opts.setOptionShowEdges(true);
            }
            opts.setOptionShowFront(!opts.getOptionShowFront());
            opts.setOptionShowBack(!opts.getOptionShowBack());

            storeSectioning(opts, true);
        }
    }
    
    //---------------------------------------------
    // Menu operations
    //---------------------------------------------

    public void sectionNoCut()
    {
          // Passes the selector's array as is, without the root fallback of getTargetEntities.
          sectionRemove(getController3D().getSelector().get());
    }

    public void sectionShowFront()
    {
          this.showFrontOnly(getController3D().getSelector().get());
    }
    
    /**
     * Mirrors showFrontOnly with the sides swapped: back with edges, no front.
     */
    public void sectionShowBack()
    {
        VueEntity[] entities = getController3D().getSelector().get();
        enableSectioning(true);

        VueSectioning vs = getVueSectioning();
        
        SectioningOptions[] options = vs.retrieveSectioning(entities);

        for(int i=0; i<options.length; i++)
        {
            SectioningOptions opt = options[i];
            opt.setOptionShowFront(false);
            opt.setOptionShowBack(true);
            opt.setOptionShowEdges(true);
            
            storeSectioning(opt, true);            
        }
    }
      
    public void sectionShowBoth()
    {
        this.showBothSides(getController3D().getSelector().get());
    }
    
    private void showBothSides(VueEntity[] entities)
    {
        // Each retrieved option shows both sides and edges.
        enableSectioning(true);

        VueSectioning vs = getVueSectioning();
        
        SectioningOptions[] options = vs.retrieveSectioning(entities);

        for(int i=0; i<options.length; i++)
        {
            SectioningOptions opt = options[i];
            opt.setOptionShowFront(true);
            opt.setOptionShowBack(true);
            opt.setOptionShowEdges(true);
            
            storeSectioning(opt, true);
        }
    }

    public void sectionEdgesOnly()
    {
        this.showEdgesOnly(getController3D().getSelector().get());
    }

    private void showEdgesOnly(VueEntity[] entities)
    {
        // Each retrieved option hides both sides and keeps only edges.
        enableSectioning(true);

        VueSectioning vs = getVueSectioning();
        
        SectioningOptions[] options = vs.retrieveSectioning(entities);

        for(int i=0; i<options.length; i++)
        {
            SectioningOptions opt = options[i];
            opt.setOptionShowFront(false);
            opt.setOptionShowBack(false);
            opt.setOptionShowEdges(true);
            
            storeSectioning(opt, true);
        }
    }


    public void sectionShowEdges(boolean opt)
    {
        // Changes only the shared options; updateSectioning still runs and writes to the model
        // only when they are non-null.
        if (getSectioningOptions() != null)
            getSectioningOptions().setOptionShowEdges(opt);

        this.updateSectioning();
    }


    public void sectionSetOrigin(PAN_CtlPoint origin)
    {
        // enableSectioning reloads from the selection first, so the origin goes onto the first
        // sectioned selected entity's options, which are stored twice: once inside
        // enableSectioning and again below.
        enableSectioning(true);

        if (this.getSectioningOptions() != null)
            getSectioningOptions().setPlaneOrigin(origin);

        updateSectioning();
    }

    public void sectionSetNormal(PAN_CtlPoint normal)
    {
        this.sectionSetNormal(normal, true);
    }

    /**
     * With updateSect false the new normal stays in memory and reaches the model only on a later
     * updateSectioning.
     */
    public void sectionSetNormal(PAN_CtlPoint normal, boolean updateSect)
    {
        enableSectioning(true);

        if (getSectioningOptions() != null)
            getSectioningOptions().setPlaneNormal(normal);

        if (updateSect)
        {
            updateSectioning();
        }
    }
    //------------------------------------------ 
    // Dispatch
    //------------------------------------------ 

    /**
     * Dispatch request to submenu
     *
     */
    @Override
    public void choiceAction(int choice)
    {
        // The raw selection may be null; the handlers called below receive it unchanged.
        VueEntity[] entities = getController3D().getSelector().get();

       // Find the item that was selected on the submenu
       switch(choice)
       {
       // Define and Section both toggle the dialog.
       case choiceDefine:
       case choiceSection:
           if (this.isDialogShowing())
           {
               this.closeDialog();
           }
           else
           {
               displaySectionDialog();
           }
           break;
       // The checkbox's current state becomes the new enabled value.
       case choiceEnable: setSectioningEnabled(entities, getChoice(choiceEnable)); break;
       case choiceRemove: sectionRemove(entities); break;
       case choiceInvert: invertSection(entities); break;
       case choiceBoth: 
           // Unchecking Both or Edges falls back to front-only rather than hiding everything.
           if (getChoice(choiceBoth))
               showBothSides(entities); 
           else
               showFrontOnly(entities);
           break;
       case choiceEdges: 
           if (getChoice(choiceEdges))
               showEdgesOnly(entities); 
           else
               showFrontOnly(entities);
           break;
       default:
           break;
       }
    }

    //-------------------------------------------------------
    // View
    //-------------------------------------------------------

    @Override
    public void onFileEvent(VueEvent event)
    {
        switch (event.getEvent())
        {
            case 1:
            case 18:
                   // For these two codes on a 3D page, an open dialog is closed and options
                   // reloaded unless the active view is a CompareFrame; the menu is refreshed
                   // either way.
                   if (this.getPerformer().is3dPage())
                   {
                         if (!(this.getFrame().getActiveView() instanceof CompareFrame))
                         {
                             if (isDialogShowing())
                             {
                                 closeDialog();
                                 applySectioning();
                             }                    
                         }
                         setupMenu();
                   }
                break;

            case 6:
            case 19:
                // These codes close the dialog and disable the whole action.
                this.closeDialog();
                setEnabled(false);
                break;

            default:
                break;
        }
    }

    @Override
    public void onViewEvent(VueEvent event)
    {
        // Draw the dialog's overlay when it is showing
        if (event.getEvent() == 3012 && isDialogShowing())
        {
            // The event's parameter is cast to Graphics for the dialog; this event then skips the
            // superclass, while every other view event goes there.
            getDialog().draw((Graphics)event.getParameter());
        }
        else super.onViewEvent(event);
    }

    @Override
    protected int getFeature()
    {
        return 21;
    }

    @Override
    public void onModelEvent(VueModelEvent modelEvent)
    {
        // Model events are ignored off a 3D page; the rest dispatch by type code.
        if (!getPerformer().is3dPage()) return;
        
        switch (modelEvent.getType())
        {
            case 5:
                handleSectionAttribute(modelEvent);
                break;
            case 9:
                handleSelectionChange(modelEvent);
                break;
            case 23:
                handleShadedAreaChange(modelEvent);
                break;
            case 28:
                handleMenuRefresh(modelEvent);
                break;
            default:
                // ignore
                break;
        }
    }

    /**
     * Update menu and dialog when the section attribute changes.
     */
    private void handleSectionAttribute(VueModelEvent modelEvent)
    {
        // The argument is compared by identity with the section attribute constant, and only that
        // attribute triggers the refresh.
        if (modelEvent.getArgument() == VueEntityAttributes.ATTRIB_SECTION)
        {
            setupMenu();
                      
            applySectioning();

            if (getSectioningOptions() != null)
            {
               if (isDialogShowing())
                {
                    VueEntity[] entities = getSectioningOptions().getEntities();
                    // Shaded area is recomputed only while the dialog shows, for the entities the
                    // reloaded options cover.
                    getDialog().computeShadedFaceArea(entities);
                }
            }
        }
    }

    private void handleShadedAreaChange(VueModelEvent modelEvent)
    {
        if (getSectioningOptions() != null)
        {
            if (isDialogShowing())
            {
                VueEntity[] entities = getSectioningOptions().getEntities();
                getDialog().computeShadedFaceArea(entities);
            }
        }
    }                

    private void handleSelectionChange(VueModelEvent modelEvent)
    {
        VueEntity[] entities = getController3D().getSelector().get();
            
        // A null or empty selection returns at once, so the menu and options keep their previous
        // state.
        int nEntities = (entities == null) ? 0 : entities.length;
        if (nEntities == 0) return;

        this.setupMenu();
        applySectioning();
        // Stops when nothing in the selection is sectioned.
        if (this.getSectioningOptions() == null) return;
        
        if (this.isDialogShowing())
        {
            // SectioningOptions should be enabled whenever
            // dialog is showing
            sectioningOptions.enable(true);
            // After storing the enabled options, the origin moves to a point the dialog computes
            // for the new selection; sectionSetOrigin reloads and stores the options again.
            this.updateSectioning();
            this.sectionSetOrigin(getDialog().computeNewSectionOrigin(entities));

            // Entities are read again after the origin update because the reload may have replaced
            // the field.
            entities = getSectioningOptions().getEntities();
            getDialog().computeShadedFaceArea(entities);
                
            getDialog().performOptionCombo();
        }
    }


    /**
     * Reset Main menu for Section maker.
     */
    private void handleMenuRefresh(VueModelEvent modelEvent)
    {
        // Only refreshes the menu from the current selection.
        setupMenu();
    }

    /*
     * Set the sub-menu's enable state according to the selection.
     */
    @Override
    protected void setEnabled(boolean enable)
    {
        // Extra work happens only when enabling on a 3D page; disabling, or enabling elsewhere,
        // leaves just the superclass change.
        super.setEnabled(enable);

        if (enable)
        {
            if (this.getPerformer().is3dPage())
            {
                boolean found = ((findSectionedEntity(getTargetEntities()) != null));
                // All choices are enabled only if a sectioned entity is found; the display choices
                // are disabled again while the dialog shows, and Define and Section are always
                // re-enabled.
                setEnabledAllChoices(found);
                if (found && isDialogShowing())
                    setSectionChoicesEnabled(false);
                
                setEnabledChoice(choiceDefine, enable);
                setEnabledChoice(choiceSection, enable);
            }
            else
                return;
        }
    }
    
    public void showSectionFaces(boolean newState)
    {
        // Same pattern as sectionShowEdges: change the shared options if present, then write them.
        if (getSectioningOptions() != null)
            getSectioningOptions().setOptionShowShadedSection(newState);

        this.updateSectioning();
    }
    
    private VueSectioning getVueSectioning()
    {
        Vue3DController ctrl3d = getController3D();
        return ctrl3d.getSectioning();
    }

    private Vue3DController getController3D()
    {
        // Resolved through the performer on every call; nothing is cached.
        return getPerformer().getController().get3DController();
    }

    private boolean isDialogShowing()
    {
        // Requires both a dialog object and its visibility.
        return (getDialog() != null) && getDialog().isShowing();
    }

    private SectioningOptions getSectioningOf(VueEntity entity)
    {
        if (entity == null || entity.getEntityAttributes() == null)
            return null;
        
        Object attribute =
            entity.getEntityAttributes().getUserAttribute(VueEntityAttributes.ATTRIB_SECTION);
        
        // Only an attribute of type SectioningOptions counts; any other value marks the entity as
        // unsectioned.
        if ((attribute == null) || !(attribute instanceof SectioningOptions))
            return null;

        SectioningOptions opts = (SectioningOptions) attribute;
        
        return opts;
    }

    private VueEntity[] getTargetEntities()
    {
        VueEntity[] sel = getController3D().getSelector().get();

         // A null selection becomes a one-element array holding the root entity; an empty array is
         // returned as is, without the fallback.
         if (sel == null)
         {
             VueEntity entity = getController3D().getVueEntity();
             return new VueEntity[] {entity};
         }

         return sel;
     }

}
