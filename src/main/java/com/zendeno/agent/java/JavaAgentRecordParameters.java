/*
 * Extends the base recording settings with a call-tree flag, overhead class names, runtime
 * policies and runtime triggers, written after the base fields. Policies and triggers each form a
 * sequence in which every item is preceded by true and the sequence ends with false, so no count
 * is needed. Each trigger is written with its class name, so readCustom can create the right
 * subclass reflectively before the trigger reads its own data.
 */
package com.zendeno.agent.java;

import com.zendeno.agent.triggers.RuntimeTrigger;
import com.zendeno.agent.util.PointerDataInput;
import com.zendeno.agent.util.PointerDataOutput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JavaAgentRecordParameters extends JFalconRecordParameters
{
    private boolean recordCallTree;
    private String[] overheadClasses = new String[0];
    private List trigger = new ArrayList();
    private List policies = new ArrayList();


    public JavaAgentRecordParameters()
    {
    }

    public JavaAgentRecordParameters(boolean recordCallTree) {
        this.recordCallTree = recordCallTree;
    }

    public void setRecordCallTree(boolean recordCallTree) {
        this.recordCallTree = recordCallTree;
    }
    
    public boolean isRecordCallTree() {
        return recordCallTree;
    }
    

    public void readCustom(PointerDataInput dis, int version)
    throws IOException
    {
      super.readCustom(dis, version);
      recordCallTree = dis.readBoolean();
      overheadClasses = readArray(dis);


      // Policies are numbered from 1 in stream order, so two policies get indexes 1 and 2; lists
      // that already hold items are appended to.
      int index = 1;
      while (dis.readBoolean()) {
        RuntimePolicy p = new RuntimePolicy(index++);
        p.readCustom(dis, version);
        policies.add(p);
      }
      while (dis.readBoolean()) {
          try {
              // With initialize=false the class is loaded without running its static initialisers;
              // this class's own loader is used.
              Class triggerClass = Class.forName(dis.readUTF(), false, JavaAgentRecordParameters.class.getClassLoader());
              // Rejects classes that are not RuntimeTrigger types before any instance is created.
              if (!RuntimeTrigger.class.isAssignableFrom(triggerClass)) {
                  throw new IOException("unexpected trigger class " + triggerClass.getName());
              }
              // Needs an accessible no-argument constructor; otherwise the exceptions below become
              // IOException.
              RuntimeTrigger t = (RuntimeTrigger)triggerClass.newInstance();
              t.read(dis);
              trigger.add(t);
          } catch (ClassNotFoundException e) {
              // An unknown trigger leaves its bytes in the stream, so reading cannot go on.
              throw (IOException) new IOException("unknown trigger class").initCause(e);
          } catch (IllegalAccessException e) {
              throw (IOException) new IOException("cannot create trigger").initCause(e);
          } catch (InstantiationException e) {
              throw (IOException) new IOException("cannot create trigger").initCause(e);
          }
      }
    }


    public void writeCustom(PointerDataOutput dos, int version)
                            throws IOException
    {
        super.writeCustom(dos, version);
        dos.writeBoolean(recordCallTree);
        writeArray(dos, overheadClasses);


      // Example: policies [p1, p2] are written as true, p1, true, p2, false; an empty list writes
      // only false.
      for (Iterator it = policies.iterator(); it.hasNext();) {
        dos.writeBoolean(true);
        RuntimePolicy p = (RuntimePolicy)it.next();
        p.writeCustom(dos, version);
      }
      dos.writeBoolean(false);
      for (Iterator it = trigger.iterator(); it.hasNext();) {
          dos.writeBoolean(true);
          RuntimeTrigger t = (RuntimeTrigger)it.next();
          // The class name comes first because readCustom resolves it before reading the trigger's
          // data.
          dos.writeUTF(t.getClass().getName());
          t.write(dos, version);
      }
      dos.writeBoolean(false);
    }
    

    public String[] getOverheadClasses()
    {
      return overheadClasses;
    }
    

    public void setOverheadClasses(String[] overheadClasses)
    {
      this.overheadClasses = overheadClasses;
    }
    
    public List getTrigger()
    {
        return trigger;
    }
    
    public List getPolicies()
    {
      return policies;
    }
}
