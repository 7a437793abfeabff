/* Stand-in image_symbols.h: the recompiler's output must match this header. */
#pragma once
