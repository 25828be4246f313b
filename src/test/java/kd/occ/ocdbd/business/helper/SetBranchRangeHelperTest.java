/*
 * Checks that SetBranchRangeHelper fills a tree entry of a data model with the enabled stores of a
 * chosen range, picked by sales org or by channel class. The in-memory model records beginInit and
 * endInit in init, so a test can check that the helper ends every initialisation it starts.
 * Branches share one org, and only those flagged as stores should reach the tree.
 */
package kd.occ.ocdbd.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.MemoryDataModel;

class SetBranchRangeHelperTest extends StoreTestBase {
  /**
   * True from beginInit until endInit. Reading false after the helper returns shows each beginInit
   * was matched.
   */
  private boolean init;
  private final MemoryDataModel model = new MemoryDataModel() {
    @Override
    public void beginInit() {
      init = true;
    }

    @Override
    public void endInit() {
      init = false;
    }
  };
  private final DynamicObject org = object("bos_org", "id", 1L, "number", "O1");

  /**
   * Every branch has the same sale org, status "C" and enable "1". Only isStore differs, and it
   * decides whether the branch may enter the tree.
   */
  private DynamicObject branch(String number, boolean isStore) {
    return object("ocdbd_channel", "number", number, "name", number, "saleorg", org,
        "status", "C", "enable", "1", "isstore", isStore);
  }

  /**
   * Wraps each item in its own row under "fbasedataid"; with no items the collection is empty.
   */
  private static DynamicObjectCollection range(DynamicObject... baseData) {
    DynamicObjectCollection range = new DynamicObjectCollection(new DynamicObjectType("range"));
    for (DynamicObject item : baseData) {
      range.addNew().set("fbasedataid", item);
    }
    return range;
  }

  /**
   * Passes "treeentity" as the entry with "org" and "branch" as its fields and no further
   * argument, then reads that entry back from the model.
   */
  private DynamicObjectCollection tree(DynamicObjectCollection range, boolean bySalesOrg) {
    SetBranchRangeHelper.setBranchRange(model, range, bySalesOrg, "treeentity", "org", "branch",
        null);
    return model.getEntryEntity("treeentity");
  }

  /**
   * Stores A, B and C plus the non-store W belong to the org. The tree has three rows: A is the
   * last row and the parent, and B and C come first with pid set to A's row id. W is left out. An
   * empty range gives an empty tree, and init ends false.
   */
  @Test
  void bySalesOrgFirstStoreIsParentOfTheOthers() {
    long a = save(branch("A", true)).getLong("id");
    long b = save(branch("B", true)).getLong("id");
    long c = save(branch("C", true)).getLong("id");
    save(branch("W", false));

    DynamicObjectCollection tree = tree(range(org), true);

    assertEquals(3, tree.size());
    DynamicObject parent = tree.get(2);
    assertEquals(a, parent.getLong("branch"));
    assertEquals("A", parent.getDynamicObject("branch").getString("number"));
    assertEquals(org.getLong("id"), parent.getLong("org"));
    assertEquals(List.of(b, c), List.of(tree.get(0).getLong("branch_id"), tree.get(1).getLong("branch_id")));
    assertEquals(List.of(parent.getLong("id"), parent.getLong("id")),
        List.of(tree.get(0).getLong("pid"), tree.get(1).getLong("pid")));

    assertTrue(tree(range(), true).isEmpty());
    assertFalse(init);
  }

  /**
   * Store X belongs to a child class of the chosen class, so it is included. Y's class is
   * unrelated, so it is not, and X is the only row.
   */
  @Test
  void byChannelClassChildClassesCount() {
    DynamicObject parentClass = save(object("ocdbd_channelclass"));
    DynamicObject childClass = save(object("ocdbd_channelclass", "parent", parentClass));
    DynamicObject otherClass = save(object("ocdbd_channelclass"));
    long x = save(row(branch("X", true), "channelclassentity", "channelclass", childClass)).getLong("id");
    save(row(branch("Y", true), "channelclassentity", "channelclass", otherClass));

    DynamicObjectCollection tree = tree(range(parentClass), false);

    assertEquals(1, tree.size());
    assertEquals(x, tree.get(0).getLong("branch"));
  }
}
