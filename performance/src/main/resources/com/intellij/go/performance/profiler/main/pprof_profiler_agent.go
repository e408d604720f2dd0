package main

import (
	"bytes"
	"crypto/subtle"
	"encoding/json"
	"net"
	"net/http"
	"os"
	"runtime"
	"runtime/pprof"
	"strconv"
	"sync"
)

func init() {
	port := os.Getenv("GOLAND_PROFILER_PORT")
	if port == "" {
		return
	}
	if n, err := strconv.Atoi(os.Getenv("GOLAND_PROFILER_MEM_RATE")); err == nil {
		runtime.MemProfileRate = n
	}
	if n, err := strconv.Atoi(os.Getenv("GOLAND_PROFILER_BLOCK_RATE")); err == nil {
		runtime.SetBlockProfileRate(n)
	}
	if n, err := strconv.Atoi(os.Getenv("GOLAND_PROFILER_MUTEX_FRACTION")); err == nil {
		runtime.SetMutexProfileFraction(n)
	}
	l, err := net.Listen("tcp", "127.0.0.1:"+port)
	if err != nil {
		os.Stderr.WriteString("profiler agent: " + err.Error() + "\n")
		return
	}
	token := []byte(os.Getenv("GOLAND_PROFILER_TOKEN"))
	a := &pprofAgent{}
	go http.Serve(l, http.HandlerFunc(func(w http.ResponseWriter, r *http.Request) {
		if subtle.ConstantTimeCompare([]byte(r.Header.Get("X-Goland-Profiler-Token")), token) != 1 {
			http.Error(w, "forbidden", http.StatusForbidden)
			return
		}
		a.serve(w, r)
	}))
}

type pprofAgent struct {
	mu      sync.Mutex
	running bool
	cpu     bytes.Buffer
}

func (a *pprofAgent) serve(w http.ResponseWriter, r *http.Request) {
	const prefix = "/goland/profiler/"
	if len(r.URL.Path) < len(prefix) || r.URL.Path[:len(prefix)] != prefix {
		http.NotFound(w, r)
		return
	}
	name := r.URL.Path[len(prefix):]
	post := r.Method == http.MethodPost
	a.mu.Lock()
	defer a.mu.Unlock()
	switch {
	case name == "health":
		names := []string{"cpu"}
		for _, p := range pprof.Profiles() {
			names = append(names, p.Name())
		}
		json.NewEncoder(w).Encode(map[string][]string{"profiles": names})
	case name == "cpu/start" && post:
		if a.running {
			http.Error(w, "CPU profiling is already running", http.StatusConflict)
			return
		}
		a.cpu.Reset()
		if err := pprof.StartCPUProfile(&a.cpu); err != nil {
			http.Error(w, err.Error(), http.StatusConflict)
			return
		}
		a.running = true
	case name == "cpu/stop" && post:
		if a.running {
			pprof.StopCPUProfile()
			a.running = false
		}
	case name == "cpu/profile":
		if a.running || a.cpu.Len() == 0 {
			http.Error(w, "no CPU profile", http.StatusNotFound)
			return
		}
		w.Write(a.cpu.Bytes())
	case name == "cpu/start" || name == "cpu/stop":
		http.Error(w, "POST only", http.StatusMethodNotAllowed)
	default:
		p := pprof.Lookup(name)
		if p == nil {
			http.NotFound(w, r)
			return
		}
		if name == "heap" && r.URL.Query().Get("gc") == "1" {
			runtime.GC()
		}
		w.Header().Set("Content-Type", "application/octet-stream")
		p.WriteTo(w, 0)
	}
}
