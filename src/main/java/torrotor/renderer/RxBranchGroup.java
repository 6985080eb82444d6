/*
 * Extends a Java 3D BranchGroup so it can be moved between named Switch parents, tracking its
 * current parent itself and returning it from getParent. attachToParent and detachParent are the
 * only paths that change that parent. Both add or remove this node on the Switch, so the tracked
 * parent and the scene graph stay in step. The group also carries an id, a type, an upper/lower
 * data position, a visibility flag and an optional ControlledOverlay3D child.
 */
package torrotor.renderer;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Switch;

import ralradex.tools.RxLogWriter;

public class RxBranchGroup extends BranchGroup {

    /**
     * Data position codes; setDataPosition accepts only the literal values 1 and 2, which equal
     * these initial values.
     */
    public static int UPPER = 1;
    public static int LOWER = 2;
    private ControlledOverlay3D m_ControlledImplant;
    private Switch m_CurrentParent;
    private boolean m_Visible = true;
    private int m_DataPosition = UPPER;  //by default the branchGroup is related to the upper Data
    private int m_Id;
    /**
     * Stays -1 unless the type constructor is used.
     */
    private int m_Type = -1;
    /**
     * When true, parent changes are logged at error level.
     */
    private boolean m_Testing = false;
    private boolean belongsToRoot_ = true;

    public RxBranchGroup() {
        super();
    }

    public RxBranchGroup(int type) {
        super();
        m_Type = type;
    }

    /**
     * Adds the overlay as a child on every call, so a second call adds another child while the
     * field keeps only the latest one.
     */
    public void setControlledImplant3D(ControlledOverlay3D cont) {
        m_ControlledImplant = cont;
        this.addChild(m_ControlledImplant);
    }

    public ControlledOverlay3D getControlledImplant3D() {
        return m_ControlledImplant;
    }

    public void setId(int id) {
        m_Id = id;
    }

    public int getId() {
        return m_Id;
    }

    public void setBelongsToRoot(boolean value) {
        this.belongsToRoot_ = value;
    }

    public boolean getBelongsToRoot() {
        return this.belongsToRoot_;
    }

    /**
     * Connects this to the new parent (which must have a name). If parent was
     * changed before this will be removed from old parent and will be added to
     * the new parent. If the old == new no change is made. If parent is null or
     * the name doesn't exist, nothing is changed.
     *
     * @param  newParent
     * @return true if change was made, false otherwise
     */
    public boolean attachToParent(Switch newParent) {
        String nameOfNew;
        String nameOfOld;
        // A null parent or an unnamed one is rejected, because parents are told apart by name.
        if (newParent == null) {
            return false;
        }
        if (newParent.getName() == null) {
            return false;
        }

        // First attachment: there is no old parent to remove from.
        if (m_CurrentParent == null) {
            m_CurrentParent = newParent;
            if (m_Testing == true) {
                RxLogWriter.LOG.error("new parent " + newParent.getName() + " object " + m_Id);
            }
            m_CurrentParent.addChild(this);
            return true;
        } else {
            nameOfNew = newParent.getName();
            nameOfOld = m_CurrentParent.getName();
            if (m_Testing == true) {
                RxLogWriter.LOG.error("nameOfNew " + nameOfNew + " nameOfOld " + nameOfOld + " object " + m_Id);
            }
            // Two different Switch objects with the same name count as the same parent, so no move
            // happens between them.
            if (!nameOfNew.equals(nameOfOld)) {
                //attach it
                m_CurrentParent.removeChild(this);
                // Removal from the old Switch must come first, since a Java 3D node may have only
                // one parent and adding it elsewhere while attached throws.
                m_CurrentParent = newParent;
                m_CurrentParent.addChild(this);
                return true;
            }
            return false;
        }
    }

    /**
     * Returns the parent recorded by attachToParent instead of asking the scene graph, so it is
     * null before the first attachment and after detachParent.
     */
    @Override
    public Switch getParent() {
        return m_CurrentParent;
    }

    /**
     * Removes the Branchgroup from the parent and sets internally the parent to
     * null.
     *
     * @return true - if parent was not null false otherwise
     */
    public boolean detachParent() {
        if (this.m_CurrentParent != null) {
            m_CurrentParent.removeChild(this);
            m_CurrentParent = null;
            return true;
        }
        return false;
    }

    public void setDataPosition(int position) {
        // Any other value is ignored silently and the previous position stays.
        if (position == 1 || position == 2) {
            m_DataPosition = position;
        }
    }

    public boolean dataPositionSet() {
        // Because the setter filters its input, this returns false only if the starting value
        // taken from UPPER is neither 1 nor 2.
        if (m_DataPosition == 1 || m_DataPosition == 2) {
            return true;
        } else {
            return false;
        }
    }

    public int getDataPosition() {
        return m_DataPosition;
    }

    public int getType() {
        return m_Type;
    }

    public void setVisible(boolean visible) {
        // Only records the flag; nothing here adds or removes the node from the scene graph.
        m_Visible = visible;
    }

    public boolean isVisible() {
        return m_Visible;
    }
}
