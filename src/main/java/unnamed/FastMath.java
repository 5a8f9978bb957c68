package unnamed;

public class FastMath
{
	public static double asin(double a) {
		if (a < -1.0 || a > 1.0) {
			return Double.NaN;
		} else if (a == -1.0) {
			return -Math.PI / 2;
		} else if (a == 1.0) {
			return Math.PI / 2;
		}

		// Uses asin(a) = atan(a / sqrt(1 - a*a)). The endpoints are handled above to avoid
		// dividing by zero.
		double sqrt = Math.sqrt(1.0 - a * a);
		return atan(a / sqrt);
	}
	public static double atan (double x) {
		boolean neg = false;
		boolean big = false;
		int numSegments = 0;
		if (x < 0.0) {
			// force positive
			neg = true;
			x = -x;
		}
		if (x > 1.0) {
			// force 0 <= x <= 1
			big = true;
			x = 1.0 / x;
		}
		// Each pass uses atan(x) = pi/6 + atan((x*sqrt3 - 1)/(x + sqrt3)) to shrink x below pi/12.
		// The loop after the polynomial adds pi/6 back once per pass.
		while (x > Math.PI / 12.0) {
			// divide and conquer by trignometric identity
			numSegments++;
			x = (x * Math.sqrt(3.0) - 1.0) * (1.0 / (x + Math.sqrt(3.0)));
		}
		double x2 = x * x;
		// Rational approximation that is accurate only for small x, which is why the reduction
		// above is needed.
		x *= 0.55913709 / (x2 + 1.4087812) + 0.60310579 - x2 * 0.05160454;
		while (numSegments > 0) {
			x += Math.PI / 6.0;
			numSegments--;
		}
		if (big) {
			// reverse reciprocity for x > 1.0
			x = Math.PI / 2.0 - x;
		}
		if (neg) {
			// reverse positive
			x = -x;
		}
		return x;
	}

	public static double exp (double x) {
	// Fast Exponential routine
		if (x == 0.0) return 1.0;  // exit quickly for base condition
		long   n    = 1;           // from 49..2
		double sum  = 1.0;        // return sum
		boolean neg = (x < 0.0);  // handle neg exp's
		if (neg) x = - x;
		double exp  = x / n;      // Taylor series
		// Sums 49 Taylor terms. For large |x| the truncated series loses accuracy.
		for (long i2 = 2; i2 < 50; i2 += 1) {
			sum += exp;
			n = i2;
			exp = exp * x / n;
		}
		if (neg) sum = 1.0/sum;
		return sum;
	}

	private static double lnCore(double z) {
		if (!(z>0)) return Double.NaN;
  // Private helper function for the log function. Calculates
  // log quickly and efficiently for ranges under 1.
		double sum = 0.0;
		int p  = 0;
		// Doubles z until it exceeds 1. The step back then leaves z in (0.5, 1] with z_original =
		// z / 2^p.
		while (z > 0 && z <= 1) {  // reduce to < first
			z *= 2;
			p++;
		}
		z = z / 2;
		p--;
		// Uses ln z = 2*atanh((z-1)/(z+1)), summed over odd powers.
		double x = (z - 1) / (z + 1);
		double y = x;
		double x2 = x * y;
		for (long n = 1; n < 50; n += 2) {
			sum += (y / n);
			y *= x2;
		}
		sum = 2.0 * sum;  // multiply by 2.0
		for(int m = 0; m < p; m++) {
			sum -= 0.6931471805599453;  // subtract ln(2) for each doubling
		}
		return sum;
	}

	public static double ln(double x) {
	// Use two subroutines based on size (< 1 or > 1)

		// Handle errors
		if (!(x>0)) return Double.NaN;
		// Handle 1 (log 1 = 0)
		if (x == 1) return 0;
		// Handle over one
		if (x > 1) return -lnCore(1.0/x);
		// Handle under one
		return lnCore(x);
	}
}
