package edu.cyverix.net.slp;

/* synthetic class */
final class CallBack$1
{
}
