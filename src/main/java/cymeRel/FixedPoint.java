/*
 * A decimal fixed-point number with four fractional digits: value holds the number times 10000.
 * Every mutator refreshes intPart, the value truncated toward zero, so the two fields stay in
 * step.
 */
package cymeRel;

public final class FixedPoint {
    public long value = 0;
    public int intPart = 0;

    public FixedPoint(int intValue) {
        this.value = intValue * 10000;
        updateIntPart();
    }

    public FixedPoint(long fixedValue) {
        this.value = fixedValue;
        updateIntPart();
    }

    public FixedPoint(int intPart, int fracPart) {
        // fracPart is in ten-thousandths and is added as is. (3, 2500) gives 32500 (3.25), and (0,
        // 2500) gives 2500 (0.25).
        this.value = (intPart != 0 ? intPart * 10000 + fracPart : fracPart);
        updateIntPart();
    }

    public final void set(int newIntPart, int newFracPart) {
        this.value = (newIntPart != 0 ? newIntPart * 10000 + newFracPart : newFracPart);
        updateIntPart();
    }

    public final void add(FixedPoint other) {
        this.value += other.value;
        updateIntPart();
    }

    public final void multiply(FixedPoint other) {
        // The raw product carries the scale twice, so it is divided back once. 1.5 × 2 is 15000 ×
        // 20000 / 10000 = 30000, which is 3.
        this.value *= other.value;
        this.value /= 10000;
        updateIntPart();
    }

    public final void scale(long scalar) {
        // The net effect is a multiply by scalar. 3.25 scaled by 2 gives 32500 × 20000 / 10000 =
        // 65000.
        this.value *= scalar * 10000;
        this.value /= 10000;
        updateIntPart();
    }

    public final void copyFrom(FixedPoint other) {
        this.value = other.value;
        updateIntPart();
    }

    private void updateIntPart() {
        this.intPart = (int) (this.value / 10000);
    }
	//提取整数部分

    public final String toString() {
        return String.valueOf(this.value);
    }//输出定点原始数值
}//定点数实现整数与小数部分
