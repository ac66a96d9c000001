/*
 * Branches a script on one test of game state and hands the chosen action list to the calling
 * ScriptEvent. The constructors store the test's operands in fields according to conditionType.
 * route later switches on the same conditionType to pick the test, then calls runActions with
 * either trueTargets or falseTargets. The tests read shared singletons: the inventory and party on
 * RPGMIDlet.instance and the switch arrays on InputHandler.instance.state. A conditionType that
 * route does not handle runs neither list.
 */
package unnamed;

import current.Inventory;
import current.RPGMIDlet;
import current.SceneEntry;

import java.util.Vector;

public final class Condition extends ActionEffect {
  private byte conditionType;
  private int itemId;
  private int threshold;
  private int argument;
  private int targetId;
  private int minValue;
  private int index;
  private String[] resourceNames;
  private Vector trueTargets,falseTargets;
  
  /**
   * Serves types 0 to 4: type 0 keeps the first number as an item id, types 1 to 4 keep it as a
   * party member id; any other type leaves these operand fields at zero.
   */
  public Condition(Vector trueTargets,Vector falseTargets,int itemId,int minQuantity, byte conditionType) {
    this.trueTargets = trueTargets;
    this.falseTargets = falseTargets;
    type = 37;
    this.conditionType = conditionType;
    switch(conditionType){
      case 0: { this.itemId = itemId; threshold = minQuantity; break; }
      case 1: { targetId = itemId; argument = minQuantity; break; }
      case 2: { targetId = itemId; threshold = minQuantity; break; }
      case 3: { targetId = itemId; threshold = minQuantity; break; }
      case 4: { targetId = itemId; threshold = minQuantity; break; }
    }
  }
  
  /**
   * Serves types 5, 7 and 8, keeping the single number either as a money amount or as a switch
   * index.
   */
  public Condition(Vector trueTargets,Vector falseTargets,int minQuantity, byte conditionType) {
    this.trueTargets = trueTargets;
    this.falseTargets = falseTargets;
    type = 37;
    this.conditionType = conditionType;
    switch(conditionType){
      case 5: { minValue = minQuantity; break; }
      case 7: { index = minQuantity; break; }
      case 8: { index = minQuantity; break; }
    }
  }
  
  /**
   * Form read by route's type 6 branch; names and index are stored whatever conditionType is
   * passed.
   */
  public Condition(Vector trueTargets,Vector falseTargets,String[] resourceNames,int resourceIndex, byte conditionType) {
    type = 37;
    this.trueTargets = trueTargets;
    this.falseTargets = falseTargets;
    this.resourceNames = resourceNames;
    index = resourceIndex;
    this.conditionType = conditionType;
  }

  public final void route(ScriptEvent scriptEvent){
    switch(conditionType){
      case 0: {
        // Inventory entries are int arrays of id then count. The loop stops at the first entry
        // that passes, so a failing entry with the right id does not end the search.
        int total = RPGMIDlet.instance.inventory.items.size();
        for(int i = 0;i < total;i++){
          int[] item = (int[])RPGMIDlet.instance.inventory.items.elementAt(i);
          // The count must be strictly above threshold: with threshold 2, a count of 3 passes and
          // a count of 2 fails.
          if(item[0] == itemId && item[1] > threshold) { scriptEvent.runActions(trueTargets); return; }
        }
        scriptEvent.runActions(falseTargets);
        return;
      }
      case 1: {
        // Types 2 to 4 below scan the party the same way, and all three use the same strict
        // greater-than comparison.
        for(int x = 0;x < RPGMIDlet.instance.party.members.size();x++){
          SceneEntry e = (SceneEntry)RPGMIDlet.instance.party.members.elementAt(x);
          if(e.id == targetId && e.hasState(argument)) { scriptEvent.runActions(trueTargets); return; }
        }
        scriptEvent.runActions(falseTargets);
        return;
      }
      case 2: {
        for(int x = 0;x < RPGMIDlet.instance.party.members.size();x++){
          SceneEntry e = (SceneEntry)RPGMIDlet.instance.party.members.elementAt(x);
          if(e.id == targetId && e.getLevel() > threshold) { scriptEvent.runActions(trueTargets); return; }
        }
        scriptEvent.runActions(falseTargets);
        return;
      }
      case 3: {
        for(int x = 0;x < RPGMIDlet.instance.party.members.size();x++){
          SceneEntry e = (SceneEntry)RPGMIDlet.instance.party.members.elementAt(x);
          if(e.id == targetId && e.getExperience() > threshold) { scriptEvent.runActions(trueTargets); return; }
        }
        scriptEvent.runActions(falseTargets);
        return;
      }
      case 4: {
        for(int x = 0;x < RPGMIDlet.instance.party.members.size();x++){
          SceneEntry e = (SceneEntry)RPGMIDlet.instance.party.members.elementAt(x);
          if(e.id == targetId && e.getGold() > threshold) { scriptEvent.runActions(trueTargets); return; }
        }
        scriptEvent.runActions(falseTargets);
        return;
      }
      case 5: {
        Inventory inventory = RPGMIDlet.instance.inventory;
        // Unlike the item and party tests, money passes on equality: with minValue 100, exactly
        // 100 money runs trueTargets.
        if(inventory.money >= minValue) { scriptEvent.runActions(trueTargets); return; }
        scriptEvent.runActions(falseTargets);
        return;
      }
      case 6: {
        // The loader runs on its own thread, but join blocks route until that thread ends, so
        // isLoaded is read only after loading finishes. An interrupted join is printed, and the
        // check still goes ahead.
        ResourceLoader loader = new ResourceLoader(InputHandler.instance.recordManager,InputHandler.instance.state,InputHandler.instance.state.globalSwitches,resourceNames,index);
        Thread thread = new Thread(loader);
        thread.start();
        try { thread.join(); } catch(Exception error) { error.printStackTrace(); }
        if(loader.isLoaded()) { scriptEvent.runActions(trueTargets); return; }
        scriptEvent.runActions(falseTargets);
        return;
      }
      case 7: {
        // index must lie inside globalSwitches, otherwise the lookup throws
        // ArrayIndexOutOfBoundsException; the same holds for switches in type 8.
        if(InputHandler.instance.state.globalSwitches[index] == true) { scriptEvent.runActions(trueTargets); return; }
        scriptEvent.runActions(falseTargets);
        return;
      }
      case 8: {
        if(InputHandler.instance.state.switches[index] == true) { scriptEvent.runActions(trueTargets); return; }
        scriptEvent.runActions(falseTargets);
        return;
      }
    }
  }
}
