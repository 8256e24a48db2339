/*
 * Holds one TCF stack with a checked flag, compared by value on both fields.
 */
package unnamed;

import com.usercentrics.sdk.services.tcf.interfaces.TCFStack;

import kotlin.jvm.internal.Intrinsics;

public final class StackProps {
    private boolean checked;
    private TCFStack stack;

    /**
     * Checked is stored as given. PropsMapper sets it true when any purpose or special feature of
     * the stack has consent.
     */
    public StackProps(boolean checked, TCFStack stack) {
        Intrinsics.checkParameterIsNotNull(stack, "stack");
        this.checked = checked;
        this.stack = stack;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof StackProps) {
                StackProps other = (StackProps) obj;
                if (this.checked == other.checked && Intrinsics.areEqual(this.stack, other.stack)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final boolean getChecked() {
        return this.checked;
    }

    public final TCFStack getStack() {
        return this.stack;
    }

    @Override
    public int hashCode() {
        boolean checked = this.checked;
        int checkedHash = checked ? 1 : 0;
        // The hash is checked (1 or 0) * 31 plus the stack's hash, so checked and unchecked props
        // of the same stack differ by 31.
        int result = checkedHash * 31;
        TCFStack stack = this.stack;
        return result + (stack != null ? stack.hashCode() : 0);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("StackProps(checked=");
        builder.append(this.checked);
        builder.append(", stack=");
        builder.append(this.stack);
        builder.append(")");
        return builder.toString();
    }
}
